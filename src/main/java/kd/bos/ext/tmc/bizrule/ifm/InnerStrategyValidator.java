/*
 * Checks each bill in the operation against the enabled bill control strategies for its entity
 * type and the current operation. It raises warnings or errors when an internal or bank account
 * would overdraw, exceed a payment limit, fall below a retained balance, or exceed a payment
 * count. validate drives the flow: for each bill and each strategy whose data filter matches, it
 * reads account, amount and currency from the header, or sums the amount per account from an entry
 * collection. getStrategyCheckResult looks up the account's management strategy, decides which
 * controls apply, and fetches the starting balance and remaining count from a remote service. It
 * caches that result per strategy, account and currency. validateStrategy compares the bill amount
 * with the cached state and, when the bill passes, reduces the cached balance or count so later
 * bills in the same batch are checked against what remains.
 */
package kd.bos.ext.tmc.bizrule.ifm;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.ext.tmc.enums.BillStrategyEnum;
import kd.bos.ext.tmc.enums.LimitWayEnum;
import kd.bos.ext.tmc.model.StrategyCheckResult;
import kd.bos.ext.tmc.utils.commitToBe.helper.EmptyUtil;
import kd.bos.ext.tmc.utils.helper.ConditionFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

public class InnerStrategyValidator extends AbstractValidator {
    private static final Log logger = LogFactory.getLog(InnerStrategyValidator.class);

    /**
     * Entry point for a batch of bills. The result map created below lives for the whole batch,
     * which is what lets the balance and count used up by one bill affect the checks on the next.
     */
    @Override
    public void validate() {
        long startTime = System.currentTimeMillis();
        logger.info("InnerStrategyValidator执行校验单据控制策略start：{} ms", startTime);
        String operateKey = this.getOperateKey();
        // The entity type is read from the first data entity only, so the batch is treated as one
        // bill type and must hold at least one entity.
        String entityNumber = dataEntities[0].getDataEntity().getDataEntityType().getName();
        Map<Object, DynamicObject> strategySetting = queryStrategySetting(operateKey, entityNumber);
        Map<String, StrategyCheckResult> resultMap = new HashMap<>(16);
        for (ExtendedDataEntity dataEntitie : dataEntities) {
            DynamicObject bill = dataEntitie.getDataEntity();
            for (DynamicObject billStrategy : strategySetting.values()) {
                // A setting with no data filter applies to every bill; otherwise the bill must
                // satisfy the deserialized condition.
                boolean isMatchCondition = judgeIsMatchCondition(billStrategy, bill);
                if (!isMatchCondition) {
                    continue;
                }
                // These three values are property names on the bill, not data. The account and
                // amount names may be plain header fields or "entry.field" paths, while the
                // currency is always read from the header.
                String acctPropVal = billStrategy.getString("inneracctpropval");
                String amountPropVal = billStrategy.getString("checkfieldval");
                String currencyPropVal = billStrategy.getString("checkcurrencyprop");
                //币种
                DynamicObject billCurrency = bill.getDynamicObject(currencyPropVal);

                // When both paths are dotted, the entry collection comes from the account path and
                // only the field part of the amount path is used, so the amount is read from the
                // same entries as the account.
                if (acctPropVal.contains(".") && amountPropVal.contains(".")) {
                    String entryPropStr = acctPropVal.split("\\.")[0];
                    String entryAcctFiledPropStr = acctPropVal.split("\\.")[1];
                    String entryFiledAmtPropStr = amountPropVal.split("\\.")[1];
                    DynamicObjectCollection entrys = bill.getDynamicObjectCollection(entryPropStr);
                    // Entries with an empty account are dropped and the rest are summed per
                    // account. For example, entries (A, 30), (B, 20), (A, 50) give A → 80 and B →
                    // 20, and each account is then checked once with its total.
                    Map<DynamicObject, BigDecimal> groupMap = entrys.stream().filter(s -> EmptyUtil.isNoEmpty(s.getDynamicObject(entryAcctFiledPropStr))).collect(Collectors.groupingBy(a -> a.getDynamicObject(entryAcctFiledPropStr),
                            Collectors.mapping(m -> m.getBigDecimal(entryFiledAmtPropStr), Collectors.reducing(BigDecimal.ZERO, BigDecimal::add))
                    ));
                    for (Map.Entry<DynamicObject, BigDecimal> map : groupMap.entrySet()) {
                        DynamicObject billAccount = map.getKey();
                        BigDecimal billAmount = map.getValue();
                        // A total of zero, such as entries of 50 and -50 on one account, or a
                        // missing currency skips the check for that account.
                        if (BigDecimal.ZERO.compareTo(billAmount) == 0 || EmptyUtil.isEmpty(billCurrency)) {
                            logger.info("InnerStrategyValidator:账号、金额、币别存在空值，跳过校验");
                            continue;
                        }
                        StrategyCheckResult checkResult = getStrategyCheckResult(resultMap, billStrategy, billAccount, billCurrency, bill);
                        validateStrategy(dataEntitie, checkResult, billAccount, billAmount, bill);
                    }
                } else if (!acctPropVal.contains(".") && !amountPropVal.contains(".")) {
                    DynamicObject billAccount = bill.getDynamicObject(acctPropVal);
                    BigDecimal billAmount = bill.getBigDecimal(amountPropVal);
                    if (EmptyUtil.isEmpty(billAccount) || BigDecimal.ZERO.compareTo(billAmount) == 0 || EmptyUtil.isEmpty(billCurrency)) {
                        logger.info("InnerStrategyValidator:账号、金额、币别存在空值，跳过校验");
                        continue;
                    }
                    StrategyCheckResult checkResult = getStrategyCheckResult(resultMap, billStrategy, billAccount, billCurrency, bill);
                    validateStrategy(dataEntitie, checkResult, billAccount, billAmount, bill);
                }
            }
        }
        logger.info("InnerStrategyValidator执行校验单据控制策略end：{} ms", System.currentTimeMillis() - startTime);
    }

    /**
     * Builds or reuses the control state for one setting, account and currency. The key joins the
     * setting id, account number and currency number, e.g. "123#6222001#CNY". Because the result
     * is stored in the shared map, a second bill with the same key gets the same object and sees
     * the balance and count already reduced by validateStrategy.
     */
    private StrategyCheckResult getStrategyCheckResult(Map<String, StrategyCheckResult> resultMap, DynamicObject billStrategy, DynamicObject billAccount, DynamicObject billCurrency, DynamicObject bill) {
        Object billStrategyId = billStrategy.getPkValue();
        String accountNumber = getAccountNumber(billAccount);
        String currencyNumber = billCurrency.getString("number");
        String mapKey = billStrategyId + "#" + accountNumber + "#" + currencyNumber;
        // A fresh result is not stored until the end, so the isCheckDone test only succeeds for
        // keys already processed.
        StrategyCheckResult checkResult = resultMap.getOrDefault(mapKey, new StrategyCheckResult());
        boolean checkDone = checkResult.isCheckDone();
        if (checkDone) {
            return checkResult;
        }
        DynamicObject strategy = queryAmStrategy(billAccount, billCurrency);
        // No enabled management strategy exists for this account and currency. The result is
        // cached as done with no balance or count check, so later bills with this key skip the
        // lookup and validateStrategy does nothing for them.
        if (strategy == null) {
            checkResult.setCheckDone(Boolean.TRUE);
            resultMap.put(mapKey, checkResult);
            return checkResult;
        }
        long billAccountId = billAccount.getLong("id");
        long billCurrencyId = billCurrency.getLong("id");
        //是否开启额度控制
        boolean isLimitStrgy = strategy.getBoolean("islimitstrgy");

        // Each control type is switched on by its own flag on the management strategy. Payment
        // limit and retained balance also need the overall limit flag, and any other enum value is
        // never checked.
        for (BillStrategyEnum billStrategyEnum : BillStrategyEnum.values()) {
            String entryProp = billStrategyEnum.getEntryProp();
            boolean isCheck = false;
            if (BillStrategyEnum.OVERENTRY.getEntryProp().equals(entryProp)) {
                isCheck = strategy.getBoolean("isoverstrgy");
            } else if (BillStrategyEnum.LIMITENTRY.getEntryProp().equals(entryProp)) {
                boolean isPayLimit = strategy.getBoolean("ispaylimit");//是否开启账户支付限额
                isCheck = isLimitStrgy && isPayLimit;
            } else if (BillStrategyEnum.KEEPENTRY.getEntryProp().equals(entryProp)) {
                boolean isBalLimit = strategy.getBoolean("isballimit");//是否开启账户留存限额
                isCheck = isLimitStrgy && isBalLimit;
            }
            if (!isCheck) {
                logger.info(entryProp + "InnerStrategyValidator:没有开启透支或开启账户支付限额或账户留存限额");
            } else {
                // The management strategy must list this bill setting in the entry for the control
                // type and name the current operation among its checked operations.
                boolean same = isSameOp(strategy, entryProp, billStrategyId);

                logger.info("InnerStrategyValidator:检验分录:{}，单据控制策略名称:{}，操作是否相同:{}，账户管理策略编码：{}",
                        entryProp, billStrategy.getString("name"), same, strategy.getString("number"));
                if (same) {
                    Long billId = bill.getLong("id");
                    //余额模型
                    DynamicObject modelType = billStrategy.getDynamicObject("modeltype");
                    DynamicObject balanceModel = billStrategy.getDynamicObject("balancemodel");
                    // The balance check needs a balance model on the setting. When the model type
                    // has a limit way, the strategy's limit amount for that way must also be
                    // positive; for example, a limit of 0 turns the balance check off.
                    if (EmptyUtil.isNoEmpty(balanceModel)) {
                        String detail = modelType.getString("detail");
                        boolean checkAmt = true;
                        if (EmptyUtil.isNoEmpty(detail)) {
                            //限制金额属性名
                            String limitAmtProp = LimitWayEnum.getLimitAmtProp(detail);
                            //额度控制金额
                            BigDecimal amt = strategy.getBigDecimal(limitAmtProp);
                            checkAmt = BigDecimal.ZERO.compareTo(amt) < 0;
                        }
                        if (checkAmt) {
                            ////通过服务获取余额及单据
                            Pair<Set<Long>, BigDecimal> balance = invokeServiceGetBalance(billStrategy, billAccountId, billCurrencyId);
                            checkResult.setBalanceModelName(balanceModel.getString("name"));
                            checkResult.setCheckBalance(Boolean.TRUE);
                            checkResult.setBalance(balance.getRight());
                            checkResult.setBillIds(balance.getLeft());
                            checkResult.setControlType(entryProp);
                            checkResult.setOverWorn(strategy.getBoolean("isoverworn"));
                            checkResult.setLimitWay(detail);
                        }
                    }
                    //校验支付次数
                    if (BillStrategyEnum.LIMITENTRY.getEntryProp().equals(entryProp)) {
                        String detail = modelType.getString("detail");
                        boolean checkCount = true;
                        if (EmptyUtil.isNoEmpty(detail)) {
                            if (LimitWayEnum.SINGLE.getValue().equals(detail)) {
                                checkCount = false;
                            } else {
                                //限制次数属性名
                                String limitCountProp = LimitWayEnum.getLimitCountProp(detail);
                                //额度控制次数
                                int count = strategy.getInt(limitCountProp);
                                checkCount = count > 0;
                            }
                        }
                        DynamicObject countModel = billStrategy.getDynamicObject("countmodel");
                        if (checkCount && EmptyUtil.isNoEmpty(countModel)) {
                            // The bill id is passed to the service along with the ids; the
                            // returned number is the remaining count that validateStrategy
                            // decrements.
                            int count = invokeServiceGetCount(billStrategy, billAccountId, billCurrencyId, billId);
                            checkResult.setCountModelName(countModel.getString("name"));
                            checkResult.setCheckCount(Boolean.TRUE);
                            checkResult.setLimitCount(count);
                            checkResult.setControlType(entryProp);
                        }
                    }
                }
            }
        }

        // Marking done and storing here makes every later call with the same key return this
        // object without querying again.
        checkResult.setCheckDone(Boolean.TRUE);
        resultMap.put(mapKey, checkResult);
        return checkResult;
    }

    /**
     * Internal accounts are identified by their number field and bank accounts by their bank
     * account number. The result is used both in the cache key and in messages.
     */
    private String getAccountNumber(DynamicObject billAccount) {
        if ("ifm_inneracct".equals(billAccount.getDynamicObjectType().getName())) {
            return billAccount.getString("number");
        }
        return billAccount.getString("bankaccountnumber");
    }

    /**
     * Applies the cached limits to one account amount and updates the shared state, so the next
     * bill with the same key is checked against what is left.
     */
    private void validateStrategy(ExtendedDataEntity dataEntitie, StrategyCheckResult checkResult, DynamicObject billAccount, BigDecimal billAmount, DynamicObject bill) {
        boolean checkBalance = checkResult.isCheckBalance();
        if (checkBalance) {
            String accountNumber = getAccountNumber(billAccount);
            String controlType = checkResult.getControlType();
            BigDecimal balance = checkResult.getBalance();
            Long billId = bill.getLong("id");
            Set<Long> billIds = checkResult.getBillIds();
            // If the current bill is among the ids returned with the balance, its amount is added
            // to a local copy of the balance before comparing. For example, a balance of 70 with
            // this bill's 30 listed compares 30 against 100.
            if (billIds.contains(billId)) {
                balance = balance.add(billAmount);
            }
            logger.info("InnerStrategyValidator:控制类型{},当前金额{},余额{}", controlType, billAmount, balance);
            // Only an amount strictly above the balance fails; an amount equal to the balance
            // passes.
            if (billAmount.compareTo(balance) > 0) {
                BigDecimal overAmt = billAmount.subtract(balance);
                if (BillStrategyEnum.OVERENTRY.getEntryProp().equals(controlType)) {
                    boolean overWorn = checkResult.isOverWorn();
                    // For overdraft, the strategy's warn flag turns the block into a warning the
                    // user can confirm. The payment limit and retained balance types always raise
                    // errors.
                    if (overWorn) {
                        addWarningMessage(dataEntitie, String.format(ResManager.loadKDString(
                                "%1$s账户的可用余额为%2$s，本单受理后将导致账户透支%3$s，是否继续执行此操作？", "InnerStrategyValidator_0", "bos-ext-tmc"),
                                accountNumber, balance.stripTrailingZeros().toPlainString(), overAmt.stripTrailingZeros().toPlainString()));
                    } else {
                        addErrorMessage(dataEntitie, String.format(ResManager.loadKDString(
                                "%1$s账户的可用余额为%2$s,本单受理后将导致账户透支%3$s。", "InnerStrategyValidator_1", "bos-ext-tmc"),
                                accountNumber, balance.stripTrailingZeros().toPlainString(),
                                overAmt.stripTrailingZeros().toPlainString()));
                    }
                } else if (BillStrategyEnum.LIMITENTRY.getEntryProp().equals(controlType)) {
                    String balanceModelName = checkResult.getBalanceModelName();
                    addErrorMessage(dataEntitie, String.format(ResManager.loadKDString(
                            "%1$s账户的%2$s可用金额为%3$s,本单受理后将导致账户超过%2$s%4$s。", "InnerStrategyValidator_2", "bos-ext-tmc"),
                            accountNumber, balanceModelName, balance.stripTrailingZeros().toPlainString(),
                            overAmt.stripTrailingZeros().toPlainString()));
                } else if (BillStrategyEnum.KEEPENTRY.getEntryProp().equals(controlType)) {
                    addErrorMessage(dataEntitie, String.format(ResManager.loadKDString(
                            "%1$s账户的最低留存金额为%2$s,本单受理后将导致账户超过最低留存限额%3$s。", "InnerStrategyValidator_3", "bos-ext-tmc"),
                            accountNumber, balance.stripTrailingZeros().toPlainString(),
                            overAmt.stripTrailingZeros().toPlainString()));
                }

            } else if (!LimitWayEnum.SINGLE.getValue().equals(checkResult.getLimitWay())) {
                checkResult.setBalance(balance.subtract(billAmount));
            }
        }

        boolean checkCount = checkResult.isCheckCount();
        if (checkCount) {
            int limitCount = checkResult.getLimitCount();
            // A remaining count of zero fails the bill; otherwise one payment is used up. So a
            // count of 2 lets two bills pass and fails the third with the same key.
            if (limitCount == 0) {
                String accountNumber = getAccountNumber(billAccount);
                String countModelName = checkResult.getCountModelName();
                addErrorMessage(dataEntitie, String.format(ResManager.loadKDString(
                        "%1$s账户的%2$s剩余%3$s,本单受理后将导致账户超过%2$s%4$s笔。", "InnerStrategyValidator_4", "bos-ext-tmc"),
                        accountNumber, countModelName, limitCount, 1));
            } else {
                checkResult.setLimitCount(limitCount - 1);
            }
        }
    }

    /**
     * Finds the entry of the given control type whose bill strategy reference has the setting's
     * id. It then splits that entry's comma-separated operation list and requires an exact match
     * with the current operation key, unlike the substring filter used when loading settings. It
     * returns false when the collection is empty or no entry refers to the setting.
     */
    private boolean isSameOp(DynamicObject strategy, String entryProp, Object billStrategyId) {
        String operateKey = this.getOperateKey();
        DynamicObjectCollection entrys = strategy.getDynamicObjectCollection(entryProp);//获取分录
        if (entrys.size() > 0) {
            //拿单据控制策略在当前分录中找到同一条控制策略
            DynamicObject entry = entrys.stream().filter(s ->
                    s.getDynamicObject(BillStrategyEnum.getBillStrategyProp(entryProp)).getPkValue().equals(billStrategyId)
            ).findFirst().orElse(null);
            if (entry != null) {
                String checkOp = entry.getString(BillStrategyEnum.getCheckOpProp(entryProp));
                Set<String> checkOpSet = Arrays.stream(checkOp.split(",")).collect(Collectors.toSet());
                if (!checkOpSet.contains(operateKey)) {
                    logger.info("InnerStrategyValidator:当前执行操作:{}，不在控制范围内", operateKey);
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Calls the balance model service with the model, account and currency ids and casts the reply
     * to a pair of bill ids and available amount.
     */
    private Pair<Set<Long>, BigDecimal> invokeServiceGetBalance(DynamicObject billStrategy, long billAccountId, long billCurrencyId) {
        DynamicObject balanceModel = billStrategy.getDynamicObject("balancemodel");
        return (Pair<Set<Long>, BigDecimal>) DispatchServiceHelper.invokeBizService("tmc", "fbp", "balanceModelService",
                "getBalanceModelIdsAndAmount", new Object[]{balanceModel.getLong("id"), billAccountId, billCurrencyId});
    }

    /**
     * Asks the same service for the remaining count of the count model for this account, currency
     * and bill; the reply is unboxed to int.
     */
    private int invokeServiceGetCount(DynamicObject billStrategy, long billAccountId, long billCurrencyId, Long billId) {
        DynamicObject countModel = billStrategy.getDynamicObject("countmodel");
        return (int) DispatchServiceHelper.invokeBizService("tmc", "fbp", "balanceModelService",
                "getCountModelNum", new Object[]{countModel.getLong("id"), billAccountId, billCurrencyId, billId});
    }

    /**
     * Looks up the management strategy through the account, restricted to the bill's currency.
     * Internal accounts and bank accounts keep the strategy link under different fields.
     */
    private DynamicObject queryAmStrategy(DynamicObject billAccount, DynamicObject billCurrency) {
        QFilter acctFilter = new QFilter("id", "=", billAccount.getPkValue());
        DynamicObject acctOrBank;
        if ("ifm_inneracct".equals(billAccount.getDynamicObjectType().getName())) {
            acctFilter.and("mgrstratg.currency.id", "=", billCurrency.getPkValue());
            acctOrBank = QueryServiceHelper.queryOne("ifm_inneracct", "id,mgrstratg.id as strategyid", acctFilter.toArray());
        } else {
            acctFilter.and("strategy.currency.id", "=", billCurrency.getPkValue());
            acctOrBank = QueryServiceHelper.queryOne("bd_accountbanks", "id,strategy.id as strategyid", acctFilter.toArray());
        }
        if (EmptyUtil.isEmpty(acctOrBank)) {
            logger.info("InnerStrategyValidator:查询账户管控策略条件:{}", acctFilter);
            logger.info("InnerStrategyValidator:查询不到账户管控策略,账号:{}，币别:{}", billAccount.getPkValue(), billCurrency.getPkValue());
            return null;
        }
        // The strategy is loaded in full and must be enabled; a disabled strategy yields null,
        // which the caller treats the same as having none.
        long strategyId = acctOrBank.getLong("strategyid");
        QFilter amFilter = new QFilter("id", "=", strategyId);
        amFilter.and("enable", "=", "1");
        return BusinessDataServiceHelper.loadSingleFromCache("am_strategy", amFilter.toArray());
    }


    /**
     * Loads enabled settings for this bill type whose operation list contains the operation key as
     * a substring. The result map is keyed by primary key.
     */
    private Map<Object, DynamicObject> queryStrategySetting(String operateKey, String entityName) {
        QFilter filter = new QFilter("bizbill.number", "=", entityName);
        filter.and("checkop", "like", "%" + operateKey + "%");
        //启用状态为是
        filter.and("enable", "=", "1");
        return BusinessDataServiceHelper.loadFromCache("ifm_strategysetting",
                "id,name,bizbill,inneracctpropval,checkfieldval,checkop,datafilter,datafilter_tag,balancemodel,modeltype,countmodel,strategyrange,checkcurrencyprop",
                filter.toArray());

    }

    private boolean judgeIsMatchCondition(DynamicObject strategy, DynamicObject bill) {
        // The stored filter is the serialized condition; a blank value means the setting has no
        // data filter.
        String filterStr = strategy.getString("datafilter_tag");
        if (StringUtils.isNotBlank(filterStr)) {
            CRCondition condition = SerializationUtils.fromJsonString(filterStr, CRCondition.class);
            ConditionFactory factory = new ConditionFactory();
            return factory.isMatchCondition(condition, bill);
        }
        return true;
    }
}
