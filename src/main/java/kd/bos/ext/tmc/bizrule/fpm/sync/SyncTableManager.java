/*
 * Keeps one status row per bill in a table named after the bill's table with _sync appended,
 * reached through the route key given on each call. New ids are inserted at version 1, every
 * update sets the status and adds one to the version, and reads come back as SyncData. The single
 * shared instance holds no state; querySyncData creates the table if missing before reading, and
 * queryDiscardId goes through it.
 */
package kd.bos.ext.tmc.bizrule.fpm.sync;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 同步状态表管理：单据表旁的状态表(表名_sync)，状态 0 待同步、2 已废弃，每次修改状态版本加一
 */
public class SyncTableManager {

    private static final SyncTableManager INSTANCE = new SyncTableManager();

    public static SyncTableManager getInstance() {
        return INSTANCE;
    }

    /**
     * 状态表不存在时创建
     */
    public void initTable(String routeKey, String tableName) {
        DB.execute(DBRoute.of(routeKey), "CREATE TABLE IF NOT EXISTS " + syncTable(tableName)
                + " (fid BIGINT NOT NULL PRIMARY KEY, fstatus INT NOT NULL, fversion INT NOT NULL)");
    }

    public void insertSyncRecords(String routeKey, String tableName, int status, List<Long> idList) {
        // Each id gets its own parameter row with the given status and version 1; fid is the
        // primary key, so an id that already has a row makes the insert fail.
        List<Object[]> params = idList.stream().map(id -> new Object[]{id, status, 1}).collect(Collectors.toList());
        DB.executeBatch(DBRoute.of(routeKey), "INSERT INTO " + syncTable(tableName) + " (fid, fstatus, fversion) VALUES (?, ?, ?)", params);
    }

    /**
     * 修改状态并升级版本
     */
    public void updateSyncRecords(String routeKey, String tableName, List<Long> idList, int status) {
        // Status first, then the ids, matching the order of the placeholders in the statement.
        List<Object> params = new ArrayList<>(idList.size() + 1);
        params.add(status);
        params.addAll(idList);
        DB.execute(DBRoute.of(routeKey), "UPDATE " + syncTable(tableName) + " SET fstatus = ?, fversion = fversion + 1 WHERE fid IN ("
                + placeholders(idList) + ")", params.toArray());
    }

    public List<SyncData> querySyncData(String routeKey, String tableName, List<Long> idList) {
        // An empty list returns at once, before the table is created or queried.
        if (idList.isEmpty()) {
            return Collections.emptyList();
        }
        // A bill may be modified before any of its entity's records were committed.
        initTable(routeKey, tableName);
        return DB.query(DBRoute.of(routeKey), "SELECT fid, fstatus, fversion FROM " + syncTable(tableName) + " WHERE fid IN ("
                + placeholders(idList) + ")", idList.toArray(), rs -> {
            List<SyncData> dataList = new ArrayList<>();
            while (rs.next()) {
                dataList.add(new SyncData(rs.getLong("fid"), rs.getInt("fstatus"), rs.getInt("fversion")));
            }
            return dataList;
        });
    }

    /**
     * 已废弃(状态2)的id
     */
    public List<Long> queryDiscardId(String routeKey, String tableName, List<Long> idList) {
        return querySyncData(routeKey, tableName, idList).stream().filter(o -> o.getStatus() == 2)
                .map(SyncData::getId).collect(Collectors.toList());
    }

    private static String syncTable(String tableName) {
        return tableName + "_sync";
    }

    private static String placeholders(List<Long> idList) {
        // One placeholder per id: three ids give "?, ?, ?".
        return idList.stream().map(id -> "?").collect(Collectors.joining(", "));
    }
}
