/*
 * Maps each limit way value to the strategy fields holding its amount limit and its count limit.
 */
package kd.bos.ext.tmc.enums;

/**
 * 额度控制方式：余额模型类型(detail)的取值，及账户管理策略(am_strategy)中该方式的限额金额、限额次数字段
 */
public enum LimitWayEnum {

    /**
     * SINGLE has no count field, so getLimitCountProp("single") returns null.
     */
    SINGLE("single", "singleamt", null),
    DAY("day", "dayamt", "daycount"),
    MONTH("month", "monthamt", "monthcount"),
    YEAR("year", "yearamt", "yearcount");

    private final String value;

    private final String limitAmtProp;

    private final String limitCountProp;

    LimitWayEnum(String value, String limitAmtProp, String limitCountProp) {
        this.value = value;
        this.limitAmtProp = limitAmtProp;
        this.limitCountProp = limitCountProp;
    }

    public String getValue() {
        return value;
    }

    public static String getLimitAmtProp(String value) {
        return fromValue(value).limitAmtProp;
    }

    public static String getLimitCountProp(String value) {
        return fromValue(value).limitCountProp;
    }

    /**
     * A value matching none of the four throws IllegalArgumentException carrying that value.
     */
    private static LimitWayEnum fromValue(String value) {
        for (LimitWayEnum way : values()) {
            if (way.value.equals(value)) {
                return way;
            }
        }
        throw new IllegalArgumentException(value);
    }
}
