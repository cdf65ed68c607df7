/*
 * Tests PandaWarningControlPlugin, which stops a save and asks for confirmation when a bill's
 * payee hits a saved list. saveList stores a list holding one entry (number P001, name ACME
 * Trading, custom names split by full-width and ASCII semicolons) and one scheme. screen() runs
 * the plugin's beforeDoOperation for a single bill on a BillView and returns the confirmation
 * message. Other tests drive the confirmation callback and check the operation it replays, and the
 * single confirmation that a list view shows.
 */
package kd.bos.ext.tmc.plugin.fbd;

import static example.Records.record;
import static example.Records.rows;
import static kd.bos.ext.tmc.TestData.billType;
import static kd.bos.ext.tmc.TestData.nextId;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import kd.bos.bill.BillView;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PandaWarningControlPluginTest {

    private MainEntityType type;

    private DynamicObject org;

    @BeforeEach
    void setUp() {
        type = billType("fbd_bill");
        org = record("bos_org", "id", 10L, "number", "ORG1");
    }

    /**
     * An enabled list of the bill's org, with one entry, and one scheme on save matching the
     * bill's "payee" against the entry's field.
     */
    private DynamicObject saveList(String menuProp, String matchWay, String menuField, String scheme, String warningMsg) {
        // The billcheck value is wrapped in commas, as the plugin's operation lookup receives it;
        // "save" is among the listed operations.
        DynamicObject list = record("fbd_pandamenu", "id", nextId(), "number", "PL" + nextId(), "enable", "1", "createorg", org, "menuprop", menuProp,
                "menuentry", rows(record("fbd_menuentry", "menuno", "P001", "menuname", "ACME Trading", "menucusname", "Foo；Bar;Baz")),
                "schemeentry", rows(record("fbd_schemeentry", "schemename", "S", "billcheck", ",save,submit,",
                        "bizbill", record("bos_entityobject", "id", type.getName(), "number", type.getName()),
                        "billmatchfield", "payee", "matchway", matchWay, "menumatchfield", menuField, "scheme", scheme, "warningmsg", warningMsg)));
        BusinessDataServiceHelper.save(list);
        return list;
    }

    private DynamicObject bill(String payee) {
        DynamicObject bill = record(type, "id", nextId(), "billno", "B" + payee, "org", org, "payee", payee);
        BusinessDataServiceHelper.save(bill);
        return bill;
    }

    private static BeforeDoOperationEventArgs save(PandaWarningControlPlugin plugin, OperateOption option) {
        // The operation carries the given option, so a test can pass in the replayed option and
        // see whether the plugin lets it through.
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(new AbstractOperate("save", "save", option));
        plugin.beforeDoOperation(args);
        return args;
    }

    /**
     * The confirmation shown for one bill on its form, or null where the save went ahead.
     */
    private String screen(DynamicObject bill) {
        PandaWarningControlPlugin plugin = new PandaWarningControlPlugin();
        BillView view = new BillView(type.getName(), bill);
        plugin.setView(view);
        boolean cancelled = save(plugin, OperateOption.create()).isCancel();
        // Checks that the plugin cancels the save exactly when it shows a confirmation, never one
        // without the other.
        assertEquals(cancelled, view.getConfirm() != null);
        return cancelled ? view.getConfirm().getLeft() : null;
    }

    @Test
    void blackListWarnsAndYesReplaysTheOperation() {
        saveList("B", "E", "menuno", "W", "黑名单付款方");
        PandaWarningControlPlugin plugin = new PandaWarningControlPlugin();
        BillView view = new BillView(type.getName(), bill("P001"));
        plugin.setView(view);
        OperateOption option = OperateOption.create();
        // A variable set by the caller, used to check that the replayed operation keeps it.
        option.setVariableValue("caller", "1");
        assertTrue(save(plugin, option).isCancel());
        assertEquals(Pair.of("黑名单付款方", ""), view.getConfirm());

        // Answering Yes to the "pandaWarning" confirmation invokes save again. Its option keeps
        // the original variables and adds isPandaCheck, so the replay is not stopped again.
        plugin.confirmCallBack(new MessageBoxClosedEvent("pandaWarning", MessageBoxResult.Yes));
        assertEquals(1, view.getInvokedOperations().size());
        assertEquals("save", view.getInvokedOperations().get(0).getLeft());
        OperateOption replay = view.getInvokedOperations().get(0).getRight();
        assertEquals("true", replay.getVariableValue("isPandaCheck"));
        assertEquals("1", replay.getVariableValue("caller"));
        assertFalse(save(plugin, replay).isCancel());
    }

    @Test
    void blackListWithoutMessageShowsTheListNumber() {
        DynamicObject list = saveList("B", "E", "menuno", "W", null);
        // With no warning message set, the plugin falls back to a fixed text that names the list's
        // number.
        assertEquals("当前操作已被黑白名单管控方案预警（黑白名单编码：" + list.getString("number") + "），确定要继续操作吗？", screen(bill("P001")));
        assertNull(screen(bill("P002")));
    }

    @Test
    void whiteListControlsBillsNotOnIt() {
        saveList("W", "E", "menuno", "M", "不在白名单");
        // Under the white list, P002 and an empty payee are not on the list and get the
        // confirmation; P001 is on it and saves.
        assertEquals("不在白名单", screen(bill("P002")));
        assertNull(screen(bill("P001")));
        assertEquals("不在白名单", screen(bill("")));
    }

    @Test
    void fuzzyMatchingAndCustomNames() {
        saveList("B", "M", "menucusname", "W", "模糊");
        // "Bar Industries" contains "Bar", one of the custom names after splitting on both kinds
        // of semicolon; "Qux" contains none of them.
        assertEquals("模糊", screen(bill("Bar Industries")));
        assertNull(screen(bill("Qux")));
        saveList("B", "E", "menucusname", "W", "精确");
        // The second list matches custom names exactly, and "Foo" is one of them.
        assertEquals("精确", screen(bill("Foo")));
    }

    @Test
    void mostPreciseSchemeDecides() {
        // The exact match on the entry's number outranks the fuzzy match on its name that controls.
        saveList("B", "M", "menuname", "W", "模糊");
        saveList("B", "E", "menuno", "N", "精确");
        // P001 matches by number only the scheme whose scheme value is "N", and the save goes
        // ahead with no confirmation.
        assertNull(screen(bill("P001")));
        assertEquals("模糊", screen(bill("ACME Trading Ltd")));
    }

    @Test
    void schemeWhoseConditionDoesNotMatchIsPassedOver() {
        DynamicObject list = saveList("B", "E", "menuno", "W", "条件");
        // The bill's org is ORG1, so a condition on ORG2 makes the plugin skip the scheme and the
        // P001 bill saves.
        list.getDynamicObjectCollection("schemeentry").get(0).set("billconditionval_tag",
                "{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"org.number\",\"compareType\":\"=\",\"value\":[\"ORG2\"]}]}}");
        BusinessDataServiceHelper.save(list);
        assertNull(screen(bill("P001")));
        list.getDynamicObjectCollection("schemeentry").get(0).set("billconditionval_tag",
                "{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"org.number\",\"compareType\":\"=\",\"value\":[\"ORG1\"]}]}}");
        BusinessDataServiceHelper.save(list);
        assertEquals("条件", screen(bill("P001")));
        // A reference that the bill leaves empty gives a blank value, not a crash.
        list.getDynamicObjectCollection("schemeentry").get(0).set("billconditionval_tag",
                "{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"bank.number\",\"compareType\":\"empty\"}]}}");
        BusinessDataServiceHelper.save(list);
        DynamicObject noBank = bill("P001");
        noBank.set("bank", null);
        assertEquals("条件", screen(noBank));
    }

    @Test
    void listShowsOneConfirmationAndCancelReplaysTheOthers() {
        saveList("B", "E", "menuno", "W", "黑名单");
        DynamicObject free = bill("P002");
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        // The third bill is saved without a billno; the first and third have payee P001, so two of
        // the three are flagged.
        for (DynamicObject bill : Arrays.asList(bill("P001"), free, record(type, "id", nextId(), "org", org, "payee", "P001"))) {
            BusinessDataServiceHelper.save(bill);
            selected.add(new ListSelectedRow(bill.getLong("id")));
        }
        PandaWarningControlPlugin plugin = new PandaWarningControlPlugin();
        ListView view = new ListView(type, selected);
        plugin.setView(view);
        assertTrue(save(plugin, OperateOption.create()).isCancel());
        // A list shows one confirmation for the whole selection: three rows, two of which need
        // confirming.
        assertEquals("共3条记录，待确认2条", view.getConfirm().getLeft());
        // One line per flagged bill, "billno: message"; the third bill, which has no billno, is
        // listed as "0".
        assertEquals("BP001: 黑名单 \n0: 黑名单 \n", view.getConfirm().getRight());

        plugin.confirmCallBack(new MessageBoxClosedEvent("pandaWarning", MessageBoxResult.Cancel));
        OperateOption replay = view.getInvokedOperations().get(0).getRight();
        // Cancel replays save only for the bill that was not flagged, passing its id as JSON in
        // selectedRows.
        assertEquals("[{\"primaryKeyValue\":" + free.getLong("id") + "}]", replay.getVariableValue("selectedRows"));
        assertEquals("true", replay.getVariableValue("isPandaCheck"));
    }
}
