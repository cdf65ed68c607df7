/*
 * Runs the three parts end to end on sample records: control strategy checks when three payment
 * bills are submitted, a payee black list when one bill is saved on its form, and sync status rows
 * for bills that are saved, modified and unaudited. main first saves the configuration records and
 * registers the balance service, then drives each part and prints what it reports. The sync
 * managers commit inside one new transaction, and the status rows and registered calls are read
 * after it closes.
 */
package example;

import static example.Records.record;
import static example.Records.rows;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.bill.BillView;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.tmc.bizrule.fpm.sync.SyncProp;
import kd.bos.ext.tmc.bizrule.fpm.sync.SyncStatusManager;
import kd.bos.ext.tmc.bizrule.fpm.sync.SyncTableManager;
import kd.bos.ext.tmc.bizrule.ifm.InnerStrategyValidator;
import kd.bos.ext.tmc.plugin.fbd.PandaWarningControlPlugin;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The start: does the host platform's part for the three parts, on a few sample records in the
 * stand-ins' store, and prints what each part does.
 */
public class Example {

    /**
     * The host's balance service: 100 available on every account, 5 payments left.
     */
    public static class BalanceService {
        /**
         * Ignores its arguments: the left side is an empty id set and the right side 100, for any
         * account and currency.
         */
        public Pair<Set<Long>, BigDecimal> getBalanceModelIdsAndAmount(Long modelId, Long accountId, Long currencyId) {
            return Pair.of(Collections.emptySet(), new BigDecimal("100"));
        }

        public int getCountModelNum(Long modelId, Long accountId, Long currencyId, Long billId) {
            return 5;
        }
    }

    public static void main(String[] args) {
        MainEntityType type = new MainEntityType("cas_paybill", "t_cas_paybill", "cas", "org");
        DynamicObject org = record("bos_org", "id", 1L, "number", "ORG1");
        DynamicObject currency = record("bd_currency", "id", 1L, "number", "CNY");
        // Names the bill type, the operation submit, and the bill fields acct, amount and currency
        // through inneracctpropval, checkfieldval and checkcurrencyprop.
        DynamicObject setting = record("ifm_strategysetting", "id", 1L, "name", "付款透支控制", "enable", "1", "checkop", "submit",
                "bizbill", record("bos_entityobject", "id", type.getName(), "number", type.getName()),
                "inneracctpropval", "acct", "checkfieldval", "amount", "checkcurrencyprop", "currency",
                "balancemodel", record("fbp_balancemodel", "id", 1L, "name", "可用余额"),
                "modeltype", record("fbp_modeltype", "id", 1L, "detail", ""));
        // Reaches the setting through an overentry row, using the entry, setting field and
        // operation field that BillStrategyEnum.OVERENTRY names; the account below points here
        // through mgrstratg.
        DynamicObject strategy = record("am_strategy", "id", 1L, "number", "AS001", "enable", "1", "currency", currency, "isoverstrgy", true,
                "overentry", rows(record("am_overentry", "id", 1L, "overbillstrategy", setting, "overcheckop", "submit")));
        DynamicObject account = record("ifm_inneracct", "id", 1L, "number", "IA001", "mgrstratg", strategy);
        // All three bills share account and currency; the amounts 60, 70 and 20 add up to 150,
        // above the 100 the balance service gives.
        List<DynamicObject> bills = Arrays.asList(
                record(type, "id", 1L, "billno", "PAY001", "org", org, "acct", account, "currency", currency, "amount", new BigDecimal("60"), "payee", "ACME"),
                record(type, "id", 2L, "billno", "PAY002", "org", org, "acct", account, "currency", currency, "amount", new BigDecimal("70"), "payee", "Globex"),
                record(type, "id", 3L, "billno", "PAY003", "org", org, "acct", account, "currency", currency, "amount", new BigDecimal("20"), "payee", "Initech"));
        // PAY002's payee Globex equals this list's menu name, the pair of fields the scheme
        // matches through billmatchfield and menumatchfield; billcheck lists save and submit
        // between commas.
        DynamicObject blackList = record("fbd_pandamenu", "id", 1L, "number", "PL001", "enable", "1", "createorg", org, "menuprop", "B",
                "menuentry", rows(record("fbd_menuentry", "menuno", "M001", "menuname", "Globex", "menucusname", "")),
                "schemeentry", rows(record("fbd_schemeentry", "schemename", "付款方黑名单", "billcheck", ",save,submit,",
                        "bizbill", record("bos_entityobject", "id", type.getName(), "number", type.getName()),
                        "billmatchfield", "payee", "matchway", "E", "menumatchfield", "menuname", "scheme", "W", "warningmsg", "")));
        // Tracks amount with sync on, and updates on save and reverts on unaudit, both
        // immediately, in the entry shape that SyncConfig.fromDynamicObject reads.
        DynamicObject syncRule = record("fpm_smartcollect", "id", 1L, "enable", "1", "sourcebill", type.getName(),
                SyncProp.MAPPING_ENTRY, rows(record("fpm_mapping", "sourcefieldsave", "amount", "sync", true)),
                SyncProp.SYNC_ENTRY, rows(
                        record("fpm_sync", "entry_strategy", "update", "entry_syncopkey", "save", "entry_syncimm", true),
                        record("fpm_sync", "entry_strategy", "revert", "entry_syncopkey", "unaudit", "entry_syncimm", true)));
        BusinessDataServiceHelper.save(setting, strategy, account, blackList, syncRule);
        bills.forEach(BusinessDataServiceHelper::save);
        DispatchServiceHelper.registerService("tmc", "fbp", "balanceModelService", new BalanceService());

        System.out.println("== Account control strategies: submit of " + bills.size() + " bills");
        InnerStrategyValidator validator = new InnerStrategyValidator();
        // Each bill gets its own wrapper; the error and warning maps printed below are keyed by
        // these wrappers, and getDataEntity gives back the bill.
        validator.setDataEntities(bills.stream().map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new));
        validator.setOperateKey("submit");
        validator.validate();
        validator.getErrors().forEach((bill, messages) -> System.out.println(bill.getDataEntity().getString("billno") + " error: " + messages));
        validator.getWarnings().forEach((bill, messages) -> System.out.println(bill.getDataEntity().getString("billno") + " warning: " + messages));

        System.out.println("== Black and white lists: save of PAY002 on its form");
        PandaWarningControlPlugin plugin = new PandaWarningControlPlugin();
        BillView view = new BillView(type.getName(), bills.get(1));
        plugin.setView(view);
        BeforeDoOperationEventArgs saveArgs = new BeforeDoOperationEventArgs(new AbstractOperate("save", "save", OperateOption.create()));
        plugin.beforeDoOperation(saveArgs);
        System.out.println("cancelled: " + saveArgs.isCancel() + ", confirmation: " + view.getConfirm().getLeft());
        // Answers Yes to the box with callback id pandaWarning; the operations the view then
        // records are printed with their option variables.
        plugin.confirmCallBack(new MessageBoxClosedEvent("pandaWarning", MessageBoxResult.Yes));
        view.getInvokedOperations().forEach(op -> System.out.println("replayed: " + op.getLeft() + " " + op.getRight().getVariables()));

        System.out.println("== Sync status");
        // The tests expect a commit outside a transaction to write nothing, so all three managers
        // commit inside this one.
        try (TXHandle tx = TX.requiresNew()) {
            SyncStatusManager save = new SyncStatusManager(type, "save", "保存");
            save.addNew(bills);
            save.commit();
            DynamicObject changed = BusinessDataServiceHelper.load(new Object[]{1L}, type)[0];
            changed.set("amount", new BigDecimal("65"));
            SyncStatusManager modify = new SyncStatusManager(type, "save", "保存");
            // The stored state of bills 1 and 2 is loaded before modify, the same order the test's
            // modify helper keeps; only bill 1 differs, 60 stored against 65.
            modify.loadDBData(Arrays.asList(1L, 2L));
            modify.modify(Arrays.asList(changed, BusinessDataServiceHelper.load(new Object[]{2L}, type)[0]));
            modify.commit();
            SyncStatusManager revert = new SyncStatusManager(type, "unaudit", "反审核");
            // Unaudit takes the revert strategy; the tests expect such a bill's row to reach
            // status 2 with its version raised.
            revert.revert(Collections.singletonList(bills.get(2)));
            revert.commit();
        }
        // Reads the rows of the table named by the alias with _sync appended; no order is
        // requested from the database.
        SyncTableManager.getInstance().querySyncData(type.getDBRouteKey(), type.getAlias(), Arrays.asList(1L, 2L, 3L))
                .forEach(o -> System.out.println("bill " + o.getId() + ": status " + o.getStatus() + ", version " + o.getVersion()));
        ECGlobalSession.getRegistered("tmc/fpm/FpmETLSyncDataService").forEach(param -> System.out.println("registered "
                + param.get("__OPERATE_TYPE") + " " + param.get("__DATA")));
    }
}
