/*
 * Stand-in for the host platform's class of the same name: one row of a filter condition, bound
 * from its JSON: the field (a dotted path), the compare, its value or values, and the logic ("and"
 * or "or") that joins the row to the one before it.
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class SimpleFilterRow {

    private String fieldName;

    private String compareType;

    private List<String> value = new ArrayList<>();

    private String logic;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public List<String> getValue() {
        return value;
    }

    public void setValue(List<String> value) {
        this.value = value;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }
}
