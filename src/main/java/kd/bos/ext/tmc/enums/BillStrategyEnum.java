/*
 * Maps each control entry of an account management strategy to the field holding its bill control
 * strategy and the field holding its check operations; lookups go by the entry's name.
 */
package kd.bos.ext.tmc.enums;

/**
 * 账户管理策略(am_strategy)中引用单据控制策略的分录：透支、支付限额、留存限额
 */
public enum BillStrategyEnum {

    OVERENTRY("overentry", "overbillstrategy", "overcheckop"),
    LIMITENTRY("limitentry", "limitbillstrategy", "limitcheckop"),
    KEEPENTRY("keepentry", "keepbillstrategy", "keepcheckop");

    /**
     * 分录标识
     */
    private final String entryProp;

    /**
     * 分录中指向单据控制策略的字段
     */
    private final String billStrategyProp;

    /**
     * 分录中的校验操作字段，逗号分隔
     */
    private final String checkOpProp;

    BillStrategyEnum(String entryProp, String billStrategyProp, String checkOpProp) {
        this.entryProp = entryProp;
        this.billStrategyProp = billStrategyProp;
        this.checkOpProp = checkOpProp;
    }

    public String getEntryProp() {
        return entryProp;
    }

    public static String getBillStrategyProp(String entryProp) {
        return fromEntryProp(entryProp).billStrategyProp;
    }

    public static String getCheckOpProp(String entryProp) {
        return fromEntryProp(entryProp).checkOpProp;
    }

    /**
     * Linear search over the three constants; a name matching none, null included, throws
     * IllegalArgumentException with that name, so getBillStrategyProp("overentry") gives
     * overbillstrategy and an unknown entry never yields null.
     */
    private static BillStrategyEnum fromEntryProp(String entryProp) {
        for (BillStrategyEnum value : values()) {
            if (value.entryProp.equals(entryProp)) {
                return value;
            }
        }
        throw new IllegalArgumentException(entryProp);
    }
}
