/*
 * Drives SyncStatusManager as an operation would and checks both the status rows it leaves and the
 * calls it registers with the ETL sync service. Each test gets a bill type of its own from setUp,
 * saves sync rules for it, creates bills, then runs add, modify, revert or write-back through
 * helpers that commit in a new transaction. records reads status/version strings sorted by id, and
 * registered collects the versions of this type's calls by operate type, so a test can assert on
 * both.
 */
package kd.bos.ext.tmc.bizrule.fpm.sync;

import static example.Records.record;
import static example.Records.rows;
import static kd.bos.ext.tmc.TestData.billType;
import static kd.bos.ext.tmc.TestData.nextId;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SyncStatusManagerTest {

    private MainEntityType type;

    private DynamicObject org1;

    @BeforeEach
    void setUp() {
        // A fresh type per test, so rules, status tables and registered calls of other tests do
        // not mix in.
        type = billType("fpm_bill");
        org1 = record("bos_org", "id", 1L, "number", "O1");
    }

    /**
     * An enabled rule of the bill: amount, org and the entry's amount make it sync again; save
     * updates at once, unaudit reverts at once.
     */
    private void saveRule(boolean immediately) {
        saveRule("save", immediately);
    }

    /**
     * Maps amount, org.number and entry.amt with sync on and remark with sync off; the update row
     * uses updateOp, and both rows share the immediate flag.
     */
    private void saveRule(String updateOp, boolean immediately) {
        BusinessDataServiceHelper.save(record("fpm_smartcollect", "id", nextId(), "enable", "1", "sourcebill", type.getName(),
                SyncProp.MAPPING_ENTRY, rows(
                        record("fpm_mapping", "sourcefieldsave", "amount", "sync", true),
                        record("fpm_mapping", "sourcefieldsave", "org.number", "sync", true),
                        record("fpm_mapping", "sourcefieldsave", "entry.amt", "sync", true),
                        record("fpm_mapping", "sourcefieldsave", "remark", "sync", false)),
                SyncProp.SYNC_ENTRY, rows(
                        record("fpm_sync", "entry_strategy", SyncConfig.STRATEGY_UPDATE, "entry_syncopkey", updateOp, "entry_syncimm", immediately),
                        record("fpm_sync", "entry_strategy", SyncConfig.STRATEGY_REVERT, "entry_syncopkey", "unaudit", "entry_syncimm", immediately))));
    }

    private DynamicObject bill(String amount) {
        // Every bill has one entry row whose amt equals its amount, and is saved so that loading
        // it later gives the stored state.
        DynamicObject bill = record(type, "id", nextId(), "billno", "B", "amount", new BigDecimal(amount), "org", org1, "remark", "r",
                "entry", rows(record("fpm_bill_entry", "id", nextId(), "amt", new BigDecimal(amount))));
        BusinessDataServiceHelper.save(bill);
        return bill;
    }

    private static List<Long> ids(List<DynamicObject> bills) {
        return bills.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
    }

    /**
     * "status/version" of the bills' records, by id.
     */
    private List<String> records(List<DynamicObject> bills) {
        // Sorting by id keeps the order of creation, since nextId only grows; a bill without a row
        // is missing from the list.
        return SyncTableManager.getInstance().querySyncData(type.getDBRouteKey(), type.getAlias(), ids(bills)).stream()
                .sorted(Comparator.comparing(SyncData::getId)).map(o -> o.getStatus() + "/" + o.getVersion()).collect(Collectors.toList());
    }

    /**
     * id to version of the calls registered for this test's bill type.
     */
    private Map<Long, Object> registered(String operateType) {
        // A TreeMap keyed by id, so the comparison with an expected map does not depend on
        // registration order.
        Map<Long, Object> versions = new TreeMap<>();
        for (CommonParam param : ECGlobalSession.getRegistered("tmc/fpm/FpmETLSyncDataService")) {
            // Only this type's calls of the requested operate type count; each data entry gives
            // one id and its version.
            if (type.getName().equals(param.get("__ENTITY_TYPE")) && operateType.equals(param.get("__OPERATE_TYPE"))) {
                for (Map<String, Object> data : (List<Map<String, Object>>) param.get("__DATA")) {
                    versions.put((Long) data.get("__KEY_DATA_ID"), data.get("__KEY_VERSION"));
                }
            }
        }
        return versions;
    }

    private void commit(SyncStatusManager manager) {
        // Commit writes only within a transaction, as commitOutsideATransactionWritesNothing
        // shows, so every helper commits here.
        try (TXHandle tx = TX.requiresNew()) {
            manager.commit();
        }
    }

    private void addNew(List<DynamicObject> bills) {
        SyncStatusManager manager = new SyncStatusManager(type, "save", "保存");
        manager.addNew(bills);
        commit(manager);
    }

    private void modify(List<DynamicObject> saved) {
        SyncStatusManager manager = new SyncStatusManager(type, "save", "保存");
        // The stored state is loaded before modify is given the changed bills.
        manager.loadDBData(ids(saved));
        manager.modify(saved);
        commit(manager);
    }

    private void revert(List<DynamicObject> bills) {
        SyncStatusManager manager = new SyncStatusManager(type, "unaudit", "反审核");
        manager.revert(bills);
        commit(manager);
    }

    /**
     * With only a save rule: save updates but does not revert, unaudit reverts, audit has no rule,
     * and getProperties lists all four mapped fields, remark included although its sync is off.
     * The cashier write-back manager has a config only when the type has a rule.
     */
    @Test
    void rulesOfTheEntityDecideWhichOperationsTakePart() {
        saveRule(false);
        SyncStatusManager save = new SyncStatusManager(type, "save", "保存");
        assertTrue(save.hasConfig());
        assertTrue(save.isUpdate());
        assertFalse(save.isRevert());
        assertEquals(Arrays.asList("amount", "entry.amt", "org.number", "remark"), save.getProperties().stream().sorted().collect(Collectors.toList()));
        assertTrue(new SyncStatusManager(type, "unaudit", "反审核").isRevert());
        assertFalse(new SyncStatusManager(type, "audit", "审核").hasConfig());
        assertTrue(SyncStatusManager.getCasWriteBackManager(type).hasConfig());
        assertFalse(SyncStatusManager.getCasWriteBackManager(billType("fpm_norule")).hasConfig());
    }

    @Test
    void newBillsAreRecordedInStatusZero() {
        saveRule(false);
        List<DynamicObject> bills = Arrays.asList(bill("1"), bill("2"));
        addNew(bills);
        assertEquals(Arrays.asList("0/1", "0/1"), records(bills));
    }

    @Test
    void commitOutsideATransactionWritesNothing() {
        saveRule(false);
        List<DynamicObject> bills = Arrays.asList(bill("1"));
        SyncStatusManager manager = new SyncStatusManager(type, "save", "保存");
        manager.addNew(bills);
        manager.commit();
        assertTrue(records(bills).isEmpty());
    }

    @Test
    void changedBillsAreSyncedAgainAndUnchangedOnesLeft() {
        saveRule(true);
        DynamicObject unchanged = bill("1");
        DynamicObject amount = bill("2");
        DynamicObject entry = bill("3");
        DynamicObject org = bill("4");
        DynamicObject discarded = bill("5");
        DynamicObject noRecord = bill("6");
        // Five bills get rows at 0/1, and revert then moves the discarded one to 2/2; noRecord has
        // no row before modify.
        addNew(Arrays.asList(unchanged, amount, entry, org, discarded));
        revert(Arrays.asList(discarded));

        List<DynamicObject> all = Arrays.asList(unchanged, amount, entry, org, discarded, noRecord);
        List<DynamicObject> saved = Arrays.asList(BusinessDataServiceHelper.load(ids(all).toArray(), type));
        // remark is mapped with sync off, so changing it leaves the bill at 0/1 and unregistered.
        saved.get(0).set("remark", "not tracked");
        saved.get(1).set("amount", new BigDecimal("2.5"));
        saved.get(2).getDynamicObjectCollection("entry").get(0).set("amt", new BigDecimal("30"));
        // A different org record, id 2 instead of 1, counts as a change of org.number.
        saved.get(3).set("org", record("bos_org", "id", 2L, "number", "O2"));
        // From 2/2 this bill goes to status 0 and version 3, and is registered at version 3.
        saved.get(4).set("amount", new BigDecimal("5.00"));
        modify(saved);

        // Expected by id: unchanged 0/1, the three changed bills 0/2, the discarded one 0/3, and
        // noRecord, which had no row, now 0/1 but not registered.
        assertEquals(Arrays.asList("0/1", "0/2", "0/2", "0/2", "0/3", "0/1"), records(all));
        Map<Long, Object> expected = new TreeMap<>();
        expected.put(amount.getLong("id"), 2);
        expected.put(entry.getLong("id"), 2);
        expected.put(org.getLong("id"), 2);
        expected.put(discarded.getLong("id"), 3);
        assertEquals(expected, registered("UPDATE"));
    }

    @Test
    void onlyARuleOfThisOperationUpdatesAtOnce() {
        // Two rules of one type: save without immediacy and submit with it. A modify under save
        // raises the version to 2 but registers nothing, because the immediate rule's operation is
        // submit.
        saveRule("save", false);
        saveRule("submit", true);
        List<DynamicObject> bills = Arrays.asList(bill("1"));
        addNew(bills);
        List<DynamicObject> saved = Arrays.asList(BusinessDataServiceHelper.load(ids(bills).toArray(), type));
        saved.get(0).set("amount", new BigDecimal("2"));
        modify(saved);
        assertEquals(Arrays.asList("0/2"), records(bills));
        assertTrue(registered("UPDATE").isEmpty());
    }

    @Test
    void cashierWriteBackUpdatesEveryId() {
        saveRule(true);
        List<DynamicObject> bills = Arrays.asList(bill("1"), bill("2"));
        addNew(bills);
        SyncStatusManager writeBack = SyncStatusManager.getCasWriteBackManager(type);
        // Both ids are updated although neither bill changed: versions go to 2 and two UPDATE
        // calls are registered.
        writeBack.writeBack(ids(bills));
        commit(writeBack);
        assertEquals(Arrays.asList("0/2", "0/2"), records(bills));
        assertEquals(2, registered("UPDATE").size());
    }

    @Test
    void revertDiscardsTheRecords() {
        saveRule(true);
        List<DynamicObject> bills = Arrays.asList(bill("1"));
        addNew(bills);
        // Revert sets status 2 and raises the version to 2; the DISCARD call carries that version.
        revert(bills);
        assertEquals(Arrays.asList("2/2"), records(bills));
        assertEquals(2, registered("DISCARD").get(bills.get(0).getLong("id")));
    }
}
