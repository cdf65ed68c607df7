/*
 * Tracks, for one bill entity and one operation, which bill ids need a sync-status row inserted,
 * reset to pending or marked discarded, and writes these changes on commit. The constructor loads
 * the enabled sync rules for the entity and works out from the operation key whether the operation
 * counts as an update, a revert or the cashier write-back, and whether each kind should trigger a
 * sync call at once. Callers queue ids through addNew, modify, writeBack and revert, then call
 * commit inside a transaction. modify depends on loadDBData having been called with the same ids
 * first, because it compares the incoming objects with that stored copy on the properties the
 * rules name.
 */
package kd.bos.ext.tmc.bizrule.fpm.sync;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.tmc.utils.commitToBe.helper.EmptyUtil;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 表单库迁移更新管理类
 */
public class SyncStatusManager {

    /**
     * Operation key given to the write-back manager; isWriteBack compares opKey against it to
     * choose the write-back paths in loadConfig and commit.
     */
    private static final String OPKEY_CAS_WRITEBACK = "__CAS_WRITEBACK";

    private static final String OPNAME_CAS_WRITEBACK = "出纳反写";

    /**
     * 表单类型
     */
    private MainEntityType entityType;

    /**
     * 路由key，用于数据库源
     */
    private String routeKey;

    /**
     * 表名，用于记录同步状态信息的表名
     */
    private String tableName;

    /**
     * 迁移规则数据
     */
    private List<SyncConfig> configList;

    /**
     * 最新db数据，用于判断修改内容
     */
    private DynamicObject[] dbDataArr;

    /**
     * 是否初始化
     */
    private boolean init;

    /**
     * 是否有迁移规则
     */
    private boolean hasConfig;

    /**
     * 新增数据的id
     */
    private List<Long> addNewIdList;

    /**
     * 需修改状态的id
     */
    private List<Long> updateStatusIdList;

    /**
     * 撤销的id列表
     */
    private List<Long> revertList;

    /**
     * 修改状态时是否立即执行
     */
    private boolean updateImmediately;

    /**
     * 撤销时是否立即执行
     */
    private boolean revertImmediately;

    /**
     * 是否撤销操作
     */
    private boolean isRevertOp;

    /**
     * 是否修改操作
     */
    private boolean isUpdateOp;

    /**
     * 操作key
     */
    private String opKey;

    /**
     * 操作名称
     */
    private String opName;

    /**
     * 表管理工具
     */
    private SyncTableManager tableMgr;

    /**
     * 构造函数
     */
    public SyncStatusManager(MainEntityType entityType, String opKey, String opName) {
        this.entityType = entityType;
        this.opKey = opKey;
        this.opName = opName;
        // The entity alias is used as the sync table name in every tableMgr call, and the route
        // key selects the database that holds it.
        this.routeKey = entityType.getDBRouteKey();
        this.tableName = entityType.getAlias();
        this.init = false;
        this.addNewIdList = new ArrayList<>(8);
        this.updateStatusIdList = new ArrayList<>(8);
        this.revertList = new ArrayList<>(8);
        // Runs before any public method can be called, so configList, the op flags and tableMgr
        // are always set afterwards.
        init();
    }

    /**
     * 出纳反写管理类
     */
    public static SyncStatusManager getCasWriteBackManager(MainEntityType entityType) {
        // With this key, loadConfig sets hasConfig whenever at least one enabled rule exists, and
        // commit writes the status updates in their own transaction.
        return new SyncStatusManager(entityType, OPKEY_CAS_WRITEBACK, OPNAME_CAS_WRITEBACK);
    }

    /**
     * 通过id列表来加载数据库数据
     */
    public void loadDBData(List<Long> idList) {
        // Loads only the core properties gathered from all rules, for the given ids; each call
        // replaces dbDataArr, which getModifiedIdList reads.
        this.dbDataArr = BusinessDataServiceHelper.load(entityType.getName(), String.join(",", getProperties()), new QFilter[]{new QFilter("id", "in", idList)});
    }

    /**
     * 是否有规则设置
     */
    public boolean hasConfig() {
        return this.hasConfig;
    }

    /**
     * 新增数据
     */
    public void addNew(List<DynamicObject> dataList) {
        // Only ids are kept; commit inserts a row with status 0 for each one.
        List<Long> idList = dataList.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        addNewIdList.addAll(idList);
    }

    /**
     * 修改数据
     */
    public void modify(List<DynamicObject> dataList) {
        List<Long> idList = dataList.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        // Splits the ids by whether a sync row already exists. For example, with ids 1, 2, 3 and
        // rows for 1 and 3, id 2 is queued for insert, and 1 and 3 are queued for a status update
        // only if a tracked property changed or the row is discarded.
        List<SyncData> syncDataList = tableMgr.querySyncData(routeKey, tableName, idList);
        Set<Long> syncIdSet = syncDataList.stream().map(SyncData::getId).collect(Collectors.toSet());
        List<DynamicObject> hasSyncRecordDataList = new ArrayList<>(8);
        List<Long> noRecordIdList = new ArrayList<>(8);
        for (DynamicObject data : dataList) {
            long id = data.getLong("id");
            if (syncIdSet.contains(id)) {
                hasSyncRecordDataList.add(data);
            } else {
                noRecordIdList.add(id);
            }
        }
        if (hasSyncRecordDataList.size() > 0) {
            this.updateStatusIdList.addAll(getModifiedIdList(hasSyncRecordDataList));
        }
        if (noRecordIdList.size() > 0) {
            this.addNewIdList.addAll(noRecordIdList);
        }
    }

    /**
     * 出纳反写
     */
    public void writeBack(List<Long> idList) {
        // Ids are queued without comparing data, so every one is reset to status 0 on commit.
        updateStatusIdList.addAll(idList);
    }

    /**
     * 撤销
     */
    public void revert(List<DynamicObject> dataList) {
        List<Long> idList = dataList.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        // Queued ids are set to status 2 on commit and reported as DISCARD when the rules ask for
        // immediate revert.
        revertList.addAll(idList);
    }

    /**
     * 是否撤销操作
     */
    public boolean isRevert() {
        return isRevertOp;
    }

    public boolean isUpdate() {
        return isUpdateOp;
    }

    /**
     * 获取数据服务拉取数据需要的属性列表
     */
    public List<String> getProperties() {
        // The set merges properties that several rules share, so the list has no duplicates and no
        // fixed order.
        Set<String> coreProps = new HashSet<>();
        for (SyncConfig syncConfig : configList) {
            coreProps.addAll(syncConfig.getCorePropList());
        }
        return new ArrayList<>(coreProps);
    }

    /**
     * 提交
     */
    public void commit() {
        // Outside a transaction nothing is written and the queued ids stay in the lists.
        if (!TX.inTX()) {
            return;
        }
        if (EmptyUtil.isEmpty(routeKey)) {
            routeKey = entityType.getDBRouteKey();
        }
        // The table is prepared before any insert or update that follows.
        tableMgr.initTable(routeKey, tableName);
        if (addNewIdList.size() > 0) {
            tableMgr.insertSyncRecords(routeKey, tableName, 0, addNewIdList);
        }
        if (updateStatusIdList.size() > 0) {
            // Write-back updates run in a new transaction that commits or rolls back apart from
            // the caller's one; on failure it is marked for rollback and the exception is passed
            // on.
            if (isWriteBack()) {
                try (TXHandle tx = TX.requiresNew()) {
                    try {
                        tableMgr.updateSyncRecords(routeKey, tableName, updateStatusIdList, 0);
                        if (updateImmediately) {
                            // Rows are queried after the update, so the versions sent are read
                            // from the rows as they stand after it.
                            List<SyncData> syncInfo = tableMgr.querySyncData(routeKey, tableName, updateStatusIdList);
                            registerECService(syncInfo, "UPDATE");
                        }
                    } catch (Exception e) {
                        tx.markRollback();
                        throw e;
                    }
                }
            } else {
                tableMgr.updateSyncRecords(routeKey, tableName, updateStatusIdList, 0);
                if (updateImmediately) {
                    List<SyncData> syncInfo = tableMgr.querySyncData(routeKey, tableName, updateStatusIdList);
                    registerECService(syncInfo, "UPDATE");
                }
            }
        }
        if (revertList.size() > 0) {
            // Status 2 marks the rows as reverted; queryDiscardId later lets modify pick these ids
            // up again.
            tableMgr.updateSyncRecords(routeKey, tableName, revertList, 2);
            if (revertImmediately) {
                List<SyncData> syncInfo = tableMgr.querySyncData(routeKey, tableName, revertList);
                registerECService(syncInfo, "DISCARD");
            }
        }
    }

    /**
     * 注册最终一致数据服务
     */
    private void registerECService(List<SyncData> syncDataList, String operateType) {
        // The parameters carry the entity name, an id and version pair for each row, the operation
        // name, key and type (UPDATE or DISCARD) and the current time.
        CommonParam param = new CommonParam();
        param.put("__ENTITY_TYPE", entityType.getName());
        List<Map<String, Object>> dataList = new ArrayList<>(syncDataList.size());
        for (SyncData syncData : syncDataList) {
            Map<String, Object> syncInfoMap = new HashMap<>();
            syncInfoMap.put("__KEY_DATA_ID", syncData.getId());
            syncInfoMap.put("__KEY_VERSION", syncData.getVersion());
            dataList.add(syncInfoMap);
        }
        param.put("__DATA", dataList);
        param.put("__OPERATE_NAME", opName);
        param.put("__OPERATE_KEY", opKey);
        param.put("__OPERATE_TYPE", operateType);
        param.put("__OPERATE_TIME", new Date());
        // Opens an eventual-consistency session on the entity's route, switches it to async, and
        // registers the FpmETLSyncDataService call with the parameters built above.
        ECGlobalSession.begin("fpm_etlsync", DBRoute.of(routeKey), true);
        ECGlobalSession.setAsync(true);
        ECGlobalSession.register("tmc", "fpm", "FpmETLSyncDataService", param);
    }

    /**
     * 返回需更新同步状态的数据id
     */
    private List<Long> getModifiedIdList(List<DynamicObject> dataList) {
        // toMap throws IllegalStateException if dataList holds the same id twice. Because the loop
        // runs over dbDataArr, an id that loadDBData did not load is neither updated nor inserted.
        Map<String, Set<String>> propMap = getPropMap();
        Map<Long, DynamicObject> idToDataMap = dataList.stream().collect(Collectors.toMap(o -> o.getLong("id"), Function.identity()));
        List<Long> modifyIdList = new ArrayList<>(10);
        List<Long> discardIdList = tableMgr.queryDiscardId(routeKey, tableName, new ArrayList<>(idToDataMap.keySet()));
        Set<Long> discardIdSet = new HashSet<>(discardIdList);
        for (DynamicObject dbData : dbDataArr) {
            long id = dbData.getLong("id");
            if (idToDataMap.containsKey(id)) {
                DynamicObject data = idToDataMap.get(id);
                // A discarded row is queued again even if no tracked property changed.
                if (dataModified(data, dbData, propMap) || discardIdSet.contains(id)) {
                    modifyIdList.add(id);
                }
            }
        }
        return modifyIdList;
    }

    /**
     * 判断数据是否发生变更
     */
    private boolean dataModified(DynamicObject data, DynamicObject dbData, Map<String, Set<String>> propMap) {
        for (Map.Entry<String, Set<String>> item : propMap.entrySet()) {
            Set<String> keyProps = item.getValue();
            for (String key : keyProps) {
                // The "_HEAD__" key holds properties of the bill itself; any other key is an entry
                // name, whose rows are matched to stored rows by entry id.
                if ("_HEAD__".equals(item.getKey())) {
                    if (dataModified(data, dbData, key)) {
                        return true;
                    }
                } else {
                    DynamicObjectCollection entryList = data.getDynamicObjectCollection(item.getKey());
                    DynamicObjectCollection dbEntryList = dbData.getDynamicObjectCollection(item.getKey());
                    // Only rows in the incoming collection are compared; a row with no stored
                    // match gets a null dbEntry and counts as changed.
                    Map<Long, DynamicObject> dbEntryMap = dbEntryList.stream().collect(Collectors.toMap(o -> o.getLong("id"), Function.identity()));
                    for (DynamicObject entry : entryList) {
                        DynamicObject dbEntry = dbEntryMap.get(entry.getLong("id"));
                        if (dataModified(entry, dbEntry, key)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * 判断属性值内容是否发生变化
     */
    private boolean dataModified(DynamicObject data, DynamicObject dbData, String propName) {
        // A missing object on either side is treated as a change.
        if (data == null || dbData == null) {
            return true;
        }
        Object dataValue = data.get(propName);
        Object dbDataValue = dbData.get(propName);
        if (dataValue == null && dbDataValue == null) {
            return false;
        }
        if (dataValue == null || dbDataValue == null) {
            return true;
        }
        Class dataValueClass = dataValue.getClass();
        // The test uses the incoming value's class, so a Long against an Integer counts as changed
        // even if the numbers are equal.
        if (!dataValueClass.isInstance(dbDataValue)) {
            return true;
        }
        if (dataValue instanceof BigDecimal) {
            BigDecimal dataDecimalValue = (BigDecimal) dataValue;
            BigDecimal dbDecimalValue = (BigDecimal) dbDataValue;
            // compareTo ignores scale, so 1.0 and 1.00 are equal here, while equals would report
            // them as different.
            return dataDecimalValue.compareTo(dbDecimalValue) != 0;
        }
        if (dataValue instanceof DynamicObject) {
            // Referenced objects are compared by primary key only, not by their other fields.
            dataValue = ((DynamicObject) dataValue).getPkValue();
            dbDataValue = ((DynamicObject) dbDataValue).getPkValue();
        }
        return !Objects.equals(dataValue, dbDataValue);
    }

    /**
     * 获取所有需对比数据变更的属性列表，以实体编码为key
     */
    private Map<String, Set<String>> getPropMap() {
        // Merges the per-entity property lists of all rules, so a property that any rule tracks is
        // compared.
        Map<String, Set<String>> propMap = new HashMap<>();
        for (SyncConfig syncConfig : configList) {
            Map<String, List<String>> curPropMap = syncConfig.getPropMap();
            for (Map.Entry<String, List<String>> entry : curPropMap.entrySet()) {
                Set<String> curProp = propMap.computeIfAbsent(entry.getKey(), o -> new HashSet<>());
                curProp.addAll(entry.getValue());
            }
        }
        return propMap;
    }

    /**
     * 初始方法，适用于单据只初始化一次的情况
     */
    private void init() {
        // Repeated calls are ignored once config and tableMgr are set.
        if (init) {
            return;
        }
        loadConfig();
        tableMgr = SyncTableManager.getInstance();
        this.init = true;
    }


    /**
     * 获取迁移规则设置
     */
    private void loadConfig() {
        this.configList = new ArrayList<>();
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter sourceBillFilter = new QFilter("sourcebill", "=", entityType.getName());
        // Reads the enabled rules whose source bill is this entity, through the cached loader.
        Map<Object, DynamicObject> planMap = BusinessDataServiceHelper.loadFromCache("fpm_smartcollect",
                String.join(",", "sourcebill", "linkentity", "enable",
                        SyncProp.mappingProp("sourcefieldsave"),
                        SyncProp.mappingProp("valtype"),
                        SyncProp.mappingProp("sync"),
                        SyncProp.mappingProp("syncprop"),
                        SyncProp.syncProp("entry_strategy"),
                        SyncProp.syncProp("entry_syncopname"),
                        SyncProp.syncProp("entry_syncimm"),
                        SyncProp.syncProp("entry_syncopkey")
                ),
                new QFilter[]{enableFilter, sourceBillFilter});
        this.configList = SyncConfig.fromDynamicObject(entityType, planMap.values().toArray(new DynamicObject[]{}));
        // The flags are ORed over all rules: one rule listing opKey is enough to mark the
        // operation, and one such rule with the immediate option is enough to register the sync
        // call at once.
        for (SyncConfig syncConfig : configList) {
            if (syncConfig.getUpdateOpList().contains(opKey)) {
                isUpdateOp = true;
                if (syncConfig.isUpdateImmediately()) {
                    updateImmediately = true;
                }
            }
            // Write-back is listed by no config, so any config that updates immediately turns it on.
            if (isWriteBack() && syncConfig.isUpdateImmediately()) {
                updateImmediately = true;
            }
            if (syncConfig.getRevertOpList().contains(opKey)) {
                isRevertOp = true;
                if (syncConfig.isReverseImmediately()) {
                    revertImmediately = true;
                }
            }
        }
        boolean hasOpRegister = isUpdateOp || isRevertOp;
        // For example, with two rules where neither lists "save", a manager for "save" gets
        // hasConfig false, while the write-back manager gets true.
        this.hasConfig = configList.size() > 0 && (hasOpRegister || isWriteBack());
    }

    private boolean isWriteBack() {
        // The constant comes first, so a null opKey gives false.
        return OPKEY_CAS_WRITEBACK.equals(opKey);
    }
}
