/* Stand-in for the host platform's class of the same name: a bill or list plug-in, given its view by the host. */
package kd.bos.bill;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.PageCache;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;

public class AbstractBillPlugIn {

    private IFormView view;

    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public PageCache getPageCache() {
        return view.getPageCache();
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
    }
}
