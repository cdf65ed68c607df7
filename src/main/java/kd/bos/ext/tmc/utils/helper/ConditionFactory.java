package kd.bos.ext.tmc.utils.helper;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.ext.tmc.utils.commitToBe.helper.EmptyUtil;

/**
 * 条件匹配工具：判断数据是否满足保存的过滤条件
 * <p>
 * Each filter row compares a field of the record (a dotted path, or a flat property of that name)
 * with its value or values. A row joins the one before it with its logic, "and" by default or
 * "or"; "and" binds first. Compares: "=", "!=", ">", ">=", "<", "<=", "contains", "in" and
 * "empty".
 */
public class ConditionFactory {

    private CRCondition condition;

    /**
     * @param condition 过滤条件
     * @param formId    the entity whose fields the rows name
     */
    public void init(CRCondition condition, String formId) {
        // Only the condition is kept; this is what isMatchCondition(DynamicObject) uses.
        this.condition = condition;
    }

    public boolean isMatchCondition(DynamicObject data) {
        return isMatchCondition(condition, data);
    }

    public boolean isMatchCondition(CRCondition condition, DynamicObject data) {
        List<SimpleFilterRow> rows = condition.getFilterCondition().getFilterRow();
        // A condition without rows matches every record.
        if (EmptyUtil.isEmpty(rows)) {
            return true;
        }
        // "group" is the running "and" group, and "anyGroup" records whether any closed group
        // held. For example, rows A, B "and", C "or" give (A and B) or C. The first row's logic is
        // never read.
        boolean anyGroup = false;
        boolean group = true;
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow row = rows.get(i);
            if (i > 0 && "or".equalsIgnoreCase(row.getLogic())) {
                anyGroup |= group;
                group = true;
            }
            // Short-circuits: once a group is false, its later rows are not checked, so a bad
            // compare type in them does not throw.
            group = group && isMatchRow(row, data);
        }
        return anyGroup || group;
    }

    private boolean isMatchRow(SimpleFilterRow row, DynamicObject data) {
        Object value = data.get(row.getFieldName());
        // A reference is compared by its primary key, so the filter values of a reference field
        // hold keys.
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        List<String> filterValues = row.getValue();
        // Only "in" looks past the first value.
        String filterValue = EmptyUtil.isEmpty(filterValues) ? null : filterValues.get(0);
        switch (row.getCompareType()) {
            case "empty":
                return EmptyUtil.isEmpty(value);
            case "in":
                // "in" compares text: a Long 5 matches "5", but a BigDecimal 5.00 does not.
                return value != null && filterValues.contains(value.toString());
            case "contains":
                return value != null && filterValue != null && value.toString().contains(filterValue);
            case "=":
                return value != null && compare(value, filterValue) == 0;
            case "!=":
                // A missing value counts as not equal.
                return value == null || compare(value, filterValue) != 0;
            case ">":
                return value != null && compare(value, filterValue) > 0;
            case ">=":
                return value != null && compare(value, filterValue) >= 0;
            case "<":
                return value != null && compare(value, filterValue) < 0;
            case "<=":
                return value != null && compare(value, filterValue) <= 0;
            default:
                throw new IllegalArgumentException("compare " + row.getCompareType());
        }
    }

    /**
     * Numbers compare by value, everything else by its text.
     */
    private int compare(Object value, String filterValue) {
        if (value instanceof Number) {
            // Numbers compare by value, so 5.00 equals "5". A null or non-numeric filter value
            // throws here.
            return new BigDecimal(value.toString()).compareTo(new BigDecimal(filterValue));
        }
        // Text order, so "10" sorts before "9".
        return value.toString().compareTo(String.valueOf(filterValue));
    }
}
