/*
 * Tests InnerStrategyValidator, which checks bills against inner-account strategies, by expecting
 * each bill's exact errors and warnings. setUp registers a BalanceService as the platform's
 * balance-model service and builds a bill type, a currency, a setting and a strategy. The setting
 * names the bill fields that hold the account, amount and currency. The strategy carries the day
 * limits. Each test turns on one check with enable(), creates accounts that point at the strategy,
 * and builds bills. It then runs the validator through validate(), which returns one "errors
 * warnings" string per bill.
 */
package kd.bos.ext.tmc.bizrule.ifm;

import static example.Records.record;
import static example.Records.rows;
import static kd.bos.ext.tmc.TestData.billType;
import static kd.bos.ext.tmc.TestData.nextId;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class InnerStrategyValidatorTest {

    /**
     * The host's balance service: the same answer for every account.
     */
    public static class BalanceService {
        /**
         * The balance the validator is given for every account; tests overwrite it, as
         * paymentLimitByAmountAndByCount does with 50.
         */
        BigDecimal balance = new BigDecimal("100");
        /**
         * Ids of bills already counted in the balance; overdraftIsAWarningWhereTheStrategyAllowsIt
         * puts its own bill's id here.
         */
        Set<Long> billIds = Collections.emptySet();
        /**
         * Returned by getCountModelNum for every account; paymentLimitByAmountAndByCount lowers it
         * to 1.
         */
        int count = 5;

        public Pair<Set<Long>, BigDecimal> getBalanceModelIdsAndAmount(Long modelId, Long accountId, Long currencyId) {
            return Pair.of(billIds, balance);
        }

        public int getCountModelNum(Long modelId, Long accountId, Long currencyId, Long billId) {
            return count;
        }
    }

    /**
     * JUnit builds a new test instance per method, so field changes a test makes to this service
     * never leak into the next test.
     */
    private final BalanceService service = new BalanceService();

    private MainEntityType type;

    private DynamicObject currency;

    private DynamicObject setting;

    private DynamicObject strategy;

    @BeforeEach
    void setUp() {
        // Registered under these three keys so that the validator's dispatch calls land on this
        // object instead of a remote service.
        DispatchServiceHelper.registerService("tmc", "fbp", "balanceModelService", service);
        type = billType("ifm_bill");
        currency = record("bd_currency", "id", nextId(), "number", "CNY");
        // The setting's checkop allows submit and audit, but the strategy entry row set in
        // enable() also limits the operations. No datafilter_tag is set here, so every bill of the
        // type is in scope until unmatchedFilterOrOperationChecksNothing adds one.
        setting = record("ifm_strategysetting", "id", nextId(), "name", "付款控制", "enable", "1", "checkop", "submit,audit",
                "bizbill", record("bos_entityobject", "id", type.getName(), "number", type.getName()),
                "inneracctpropval", "acct", "checkfieldval", "amount", "checkcurrencyprop", "currency",
                "balancemodel", record("fbp_balancemodel", "id", nextId(), "name", "日限额"),
                "countmodel", record("fbp_countmodel", "id", nextId(), "name", "日笔数"),
                "modeltype", record("fbp_modeltype", "id", nextId(), "detail", "day"));
        // The strategy's dayamt of 1000 and daycount of 5 are left fixed; the tests vary the
        // service's answers instead.
        strategy = record("am_strategy", "id", nextId(), "number", "AS", "enable", "1", "currency", currency, "dayamt", new BigDecimal("1000"), "daycount", 5);
    }

    /**
     * Switches on one of the strategy's checks for this test's bill control strategy and the
     * given operations, and stores the records.
     */
    private void enable(String flag, String entry, String checkOps) {
        strategy.set(flag, true);
        strategy.set("islimitstrgy", true);
        // Derives the row's field prefix from the entry name, for example "overentry" gives
        // "overbillstrategy" and "overcheckop".
        String prefix = entry.replace("entry", "");
        strategy.set(entry, rows(record("am_" + entry, "id", nextId(), prefix + "billstrategy", setting, prefix + "checkop", checkOps)));
        // The setting is saved again because tests such as entryRowsAreSummedPerAccount change it
        // between calls.
        BusinessDataServiceHelper.save(setting, strategy);
    }

    private DynamicObject account(String number) {
        // The mgrstratg reference is what ties the account to the strategy built in setUp; the
        // account is saved so it can be loaded by id.
        DynamicObject account = record("ifm_inneracct", "id", nextId(), "number", number, "mgrstratg", strategy);
        BusinessDataServiceHelper.save(account);
        return account;
    }

    private DynamicObject bill(DynamicObject account, String amount) {
        return record(type, "id", nextId(), "acct", account, "amount", new BigDecimal(amount), "currency", currency);
    }

    /**
     * The errors and warnings of each bill, as the host reads them after validate().
     */
    private List<String> validate(String operateKey, DynamicObject... bills) {
        InnerStrategyValidator validator = new InnerStrategyValidator();
        // Each bill is wrapped in its own entity, so errors and warnings come back keyed by bill,
        // in the order the bills were passed.
        ExtendedDataEntity[] entities = Arrays.stream(bills).map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
        validator.setDataEntities(entities);
        validator.setOperateKey(operateKey);
        validator.validate();
        List<String> messages = new ArrayList<>();
        for (ExtendedDataEntity entity : entities) {
            // Lists print as "[...]", so a bill that passed every check reads "[] []".
            messages.add(validator.getErrors().getOrDefault(entity, Collections.emptyList())
                    + " " + validator.getWarnings().getOrDefault(entity, Collections.emptyList()));
        }
        return messages;
    }

    @Test
    void billsOfOneAccountDrawOnOneBalance() {
        enable("isoverstrgy", "overentry", "submit");
        DynamicObject account = account("IA1");
        // The two bills share one running balance of 100: the first takes 80 and leaves 20. The
        // second, at 30, then overdraws by 10.
        assertEquals(Arrays.asList("[] []", "[IA1账户的可用余额为20,本单受理后将导致账户透支10。] []"),
                validate("submit", bill(account, "80"), bill(account, "30")));
    }

    @Test
    void overdraftIsAWarningWhereTheStrategyAllowsIt() {
        strategy.set("isoverworn", true);
        enable("isoverstrgy", "overentry", "submit");
        DynamicObject bill = bill(account("IA1"), "150");
        // With isoverworn set, the same kind of overdraft comes back as a warning: 150 against 100
        // overdraws by 50.
        assertEquals(Arrays.asList("[] [IA1账户的可用余额为100，本单受理后将导致账户透支50，是否继续执行此操作？]"), validate("submit", bill));
        // A bill already counted in the balance has its own amount added back.
        service.billIds = Collections.singleton(bill.getLong("id"));
        // The bill's 150 is added back to the balance, giving 250, which covers the 150 the bill
        // draws.
        assertEquals(Arrays.asList("[] []"), validate("submit", bill));
    }

    @Test
    void paymentLimitByAmountAndByCount() {
        enable("ispaylimit", "limitentry", "submit");
        service.balance = new BigDecimal("50");
        service.count = 1;
        DynamicObject account = account("IA1");
        // Day limit: 50 available, the first bill takes 40 and leaves 10, and the second bill's 30
        // exceeds it by 20. The count of 1 is used up by the first bill, so the second has 0 left
        // and is over by 1.
        assertEquals(Arrays.asList("[] []", "[IA1账户的日限额可用金额为10,本单受理后将导致账户超过日限额20。, IA1账户的日笔数剩余0,本单受理后将导致账户超过日笔数1笔。] []"),
                validate("submit", bill(account, "40"), bill(account, "30")));
    }

    @Test
    void retentionLimit() {
        enable("isballimit", "keepentry", "audit");
        // The retention entry is enabled only for audit, so the check runs on the audit operation:
        // a bill of 120 against the balance of 100 is over by 20.
        assertEquals(Arrays.asList("[IA1账户的最低留存金额为100,本单受理后将导致账户超过最低留存限额20。] []"),
                validate("audit", bill(account("IA1"), "120")));
    }

    @Test
    void entryRowsAreSummedPerAccount() {
        enable("isoverstrgy", "overentry", "submit");
        // Dotted paths make the validator read account and amount from each payentry row instead
        // of the bill head.
        setting.set("inneracctpropval", "payentry.acct");
        setting.set("checkfieldval", "payentry.amt");
        BusinessDataServiceHelper.save(setting);
        DynamicObject a = account("IA1");
        DynamicObject b = account("IA2");
        DynamicObject bill = record(type, "id", nextId(), "currency", currency, "payentry", rows(
                record("ifm_payentry", "acct", a, "amt", new BigDecimal("60")),
                record("ifm_payentry", "acct", a, "amt", new BigDecimal("50")),
                record("ifm_payentry", "acct", b, "amt", new BigDecimal("30")),
                record("ifm_payentry", "acct", null, "amt", new BigDecimal("500"))));
        // IA1's rows sum to 60 + 50 = 110 against 100, an overdraft of 10. IA2's 30 fits, and the
        // row with no account is skipped rather than reported.
        assertEquals(Arrays.asList("[IA1账户的可用余额为100,本单受理后将导致账户透支10。] []"), validate("submit", bill));
    }

    @Test
    void unmatchedFilterOrOperationChecksNothing() {
        enable("isoverstrgy", "overentry", "submit");
        DynamicObject account = account("IA1");
        // The entry row allows only submit, so an audit checks nothing even though 500 exceeds the
        // balance.
        assertEquals(Arrays.asList("[] []"), validate("audit", bill(account, "500")));
        // Only bills with an amount above 1000 fall under the setting: 500 is skipped, and 2000
        // overdraws 100 by 1900.
        setting.set("datafilter_tag", "{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"amount\",\"compareType\":\">\",\"value\":[\"1000\"]}]}}");
        BusinessDataServiceHelper.save(setting);
        assertEquals(Arrays.asList("[] []"), validate("submit", bill(account, "500")));
        assertEquals(Arrays.asList("[IA1账户的可用余额为100,本单受理后将导致账户透支1900。] []"), validate("submit", bill(account, "2000")));
    }
}
