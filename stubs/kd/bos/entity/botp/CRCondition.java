/* Stand-in for the host platform's class of the same name: a saved condition, bound from its JSON. */
package kd.bos.entity.botp;

import kd.bos.entity.filter.FilterCondition;

public class CRCondition {

    private FilterCondition filterCondition = new FilterCondition();

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }
}
