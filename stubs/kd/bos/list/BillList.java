/* Stand-in for the host platform's list control of the same name. */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class BillList {

    private final ListModel listModel;

    private final ListSelectedRowCollection selectedRows;

    public BillList(ListModel listModel, ListSelectedRowCollection selectedRows) {
        this.listModel = listModel;
        this.selectedRows = selectedRows;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public ListModel getListModel() {
        return listModel;
    }
}
