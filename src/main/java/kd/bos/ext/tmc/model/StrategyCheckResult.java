/*
 * Carries the running state of one bill control strategy check: whether it is done, whether
 * balance and count are checked, the model names, the remaining amount and count, and the ids of
 * bills already counted. It has only getters and setters, with the balance starting at zero, the
 * count at 0 and the id set empty.
 */
package kd.bos.ext.tmc.model;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

/**
 * 单据控制策略校验状态，按策略、账户、币别缓存，同一批单据共用
 */
public class StrategyCheckResult {

    private boolean checkDone;

    private boolean checkBalance;

    private String balanceModelName;

    /**
     * 剩余可用金额
     */
    private BigDecimal balance = BigDecimal.ZERO;

    /**
     * 已计入余额的单据id
     */
    private Set<Long> billIds = new HashSet<>();

    /**
     * 控制类型：BillStrategyEnum的分录标识
     */
    private String controlType;

    private boolean overWorn;

    /**
     * 额度控制方式：LimitWayEnum的值
     */
    private String limitWay;

    private boolean checkCount;

    private String countModelName;

    /**
     * 剩余可支付次数
     */
    private int limitCount;

    public boolean isCheckDone() {
        return checkDone;
    }

    public void setCheckDone(boolean checkDone) {
        this.checkDone = checkDone;
    }

    public boolean isCheckBalance() {
        return checkBalance;
    }

    public void setCheckBalance(boolean checkBalance) {
        this.checkBalance = checkBalance;
    }

    public String getBalanceModelName() {
        return balanceModelName;
    }

    public void setBalanceModelName(String balanceModelName) {
        this.balanceModelName = balanceModelName;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    /**
     * The balance is replaced, not adjusted; a null here replaces the zero default.
     */
    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }

    /**
     * Returns the set itself, not a copy, so ids added through it change this result and every
     * holder of it.
     */
    public Set<Long> getBillIds() {
        return billIds;
    }

    /**
     * Replaces the set; later additions through the old set no longer reach this result.
     */
    public void setBillIds(Set<Long> billIds) {
        this.billIds = billIds;
    }

    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public boolean isOverWorn() {
        return overWorn;
    }

    public void setOverWorn(boolean overWorn) {
        this.overWorn = overWorn;
    }

    public String getLimitWay() {
        return limitWay;
    }

    public void setLimitWay(String limitWay) {
        this.limitWay = limitWay;
    }

    public boolean isCheckCount() {
        return checkCount;
    }

    public void setCheckCount(boolean checkCount) {
        this.checkCount = checkCount;
    }

    public String getCountModelName() {
        return countModelName;
    }

    public void setCountModelName(String countModelName) {
        this.countModelName = countModelName;
    }

    public int getLimitCount() {
        return limitCount;
    }

    public void setLimitCount(int limitCount) {
        this.limitCount = limitCount;
    }
}
