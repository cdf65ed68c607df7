/*
 * Turns each saved sync rule into its settings: every source field the rule maps, the subset whose
 * change calls for a new sync grouped by header or entry, and the operations that update or revert
 * together with whether they act immediately. fromDynamicObject builds all of it in one pass per
 * rule; the getters return the lists and map themselves, so callers share and can change them.
 */
package kd.bos.ext.tmc.bizrule.fpm.sync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.tmc.utils.commitToBe.helper.EmptyUtil;

/**
 * 一条迁移规则的设置
 */
public class SyncConfig {

    /**
     * 同步策略：修改
     */
    public static final String STRATEGY_UPDATE = "update";

    /**
     * 同步策略：撤销
     */
    public static final String STRATEGY_REVERT = "revert";

    private static final String HEAD = "_HEAD__";

    private final List<String> corePropList = new ArrayList<>();

    private final Map<String, List<String>> propMap = new HashMap<>();

    private final List<String> updateOpList = new ArrayList<>();

    private final List<String> revertOpList = new ArrayList<>();

    private boolean updateImmediately;

    private boolean reverseImmediately;

    /**
     * One config per rule, in rule order. Every non-blank source field enters the core list even
     * with sync off, and only sync fields enter the property map: of the tests' amount,
     * org.number, entry.amt and remark, remark stays out of the map. A sync row whose strategy is
     * neither update nor revert, or is null, is skipped.
     */
    public static List<SyncConfig> fromDynamicObject(MainEntityType entityType, DynamicObject[] rules) {
        List<SyncConfig> configList = new ArrayList<>(rules.length);
        for (DynamicObject rule : rules) {
            SyncConfig config = new SyncConfig();
            for (DynamicObject mapping : rule.getDynamicObjectCollection(SyncProp.MAPPING_ENTRY)) {
                String sourceField = mapping.getString("sourcefieldsave");
                if (EmptyUtil.isEmpty(sourceField)) {
                    continue;
                }
                config.corePropList.add(sourceField);
                if (mapping.getBoolean("sync")) {
                    config.addSyncProp(entityType, sourceField);
                }
            }
            for (DynamicObject sync : rule.getDynamicObjectCollection(SyncProp.SYNC_ENTRY)) {
                String strategy = sync.getString("entry_strategy");
                boolean immediately = sync.getBoolean("entry_syncimm");
                if (STRATEGY_UPDATE.equals(strategy)) {
                    config.updateOpList.add(sync.getString("entry_syncopkey"));
                    // Or-ed over the rows, so one immediate update row makes every update
                    // operation of this rule immediate.
                    config.updateImmediately |= immediately;
                } else if (STRATEGY_REVERT.equals(strategy)) {
                    config.revertOpList.add(sync.getString("entry_syncopkey"));
                    config.reverseImmediately |= immediately;
                }
            }
            configList.add(config);
        }
        return configList;
    }

    /**
     * An entry's field ("entry.field") is kept under the entry's name; a header field under
     * "_HEAD__", a reference such as "org.number" as the reference itself, compared by its key.
     */
    private void addSyncProp(MainEntityType entityType, String sourceField) {
        // The dot is escaped because split takes a regex; a field without a dot gives one element.
        String[] path = sourceField.split("\\.");
        DynamicSimpleProperty property = entityType.getProperties().get(path[0]);
        // An entry only when there is a dot and the first part is a collection property;
        // org.number fails this and is kept under the header as org, as is any first part the type
        // does not know.
        boolean isEntry = path.length > 1 && property != null
                && DynamicObjectCollection.class.isAssignableFrom(property.getPropertyType());
        List<String> props = propMap.computeIfAbsent(isEntry ? path[0] : HEAD, k -> new ArrayList<>());
        String prop = isEntry ? path[1] : path[0];
        // Keeps each name once per group, so org.number and org.name store org only once.
        if (!props.contains(prop)) {
            props.add(prop);
        }
    }

    public List<String> getCorePropList() {
        return corePropList;
    }

    public Map<String, List<String>> getPropMap() {
        return propMap;
    }

    public List<String> getUpdateOpList() {
        return updateOpList;
    }

    public List<String> getRevertOpList() {
        return revertOpList;
    }

    public boolean isUpdateImmediately() {
        return updateImmediately;
    }

    public boolean isReverseImmediately() {
        return reverseImmediately;
    }
}
