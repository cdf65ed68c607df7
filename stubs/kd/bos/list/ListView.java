/* Stand-in for the host platform's list view: its list control "billlistap" shows bills of one type, with the rows the user selected. */
package kd.bos.list;

import kd.bos.bill.BillView;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class ListView extends BillView implements IListView {

    private final BillList billList;

    public ListView(MainEntityType entityType, ListSelectedRowCollection selectedRows) {
        super(entityType.getName() + "_list", null);
        this.billList = new BillList(new ListModel(entityType), selectedRows);
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return billList.getSelectedRows();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getControl(String key) {
        return "billlistap".equals(key) ? (T) billList : null;
    }
}
