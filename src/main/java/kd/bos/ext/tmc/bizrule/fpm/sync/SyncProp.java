/*
 * Names the two entries of a sync rule and builds dotted paths to their fields.
 */
package kd.bos.ext.tmc.bizrule.fpm.sync;

/**
 * 迁移规则(fpm_smartcollect)的分录字段
 */
public class SyncProp {

    /**
     * 字段映射分录
     */
    public static final String MAPPING_ENTRY = "mappingentry";

    /**
     * 同步策略分录
     */
    public static final String SYNC_ENTRY = "syncentry";

    /**
     * 字段映射分录中字段的路径
     */
    public static String mappingProp(String name) {
        // mappingProp("sync") gives mappingentry.sync.
        return MAPPING_ENTRY + "." + name;
    }

    /**
     * 同步策略分录中字段的路径
     */
    public static String syncProp(String name) {
        return SYNC_ENTRY + "." + name;
    }
}
