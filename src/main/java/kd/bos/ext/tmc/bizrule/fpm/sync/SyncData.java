/*
 * One row of a bill's sync status table, bill id, status and version, as
 * SyncTableManager.querySyncData reads them.
 */
package kd.bos.ext.tmc.bizrule.fpm.sync;

/**
 * 同步状态记录：单据id、状态及版本
 */
public class SyncData {

    private final Long id;

    private final int status;

    private final int version;

    public SyncData(Long id, int status, int version) {
        this.id = id;
        this.status = status;
        this.version = version;
    }

    public Long getId() {
        return id;
    }

    public int getStatus() {
        return status;
    }

    public int getVersion() {
        return version;
    }
}
