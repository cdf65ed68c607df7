/* Stand-in for the host platform's list model: the bill type that a list shows. */
package kd.bos.list;

import kd.bos.entity.MainEntityType;

public class ListModel {

    private final MainEntityType dataEntityType;

    public ListModel(MainEntityType dataEntityType) {
        this.dataEntityType = dataEntityType;
    }

    public String getEntityId() {
        return dataEntityType.getName();
    }

    public MainEntityType getDataEntityType() {
        return dataEntityType;
    }
}
