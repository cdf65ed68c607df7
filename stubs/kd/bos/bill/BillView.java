/* Stand-in for the host platform's bill view: keeps the confirmation shown and the operations invoked, for the host's part to read. */
package kd.bos.bill;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.PageCache;

import org.apache.commons.lang3.tuple.Pair;

public class BillView implements IFormView {

    private final String entityId;

    private final DynamicObject dataEntity;

    private final PageCache pageCache = new PageCache();

    private Pair<String, String> confirm;

    private final List<Pair<String, OperateOption>> invokedOperations = new ArrayList<>();

    public BillView(String entityId, DynamicObject dataEntity) {
        this.entityId = entityId;
        this.dataEntity = dataEntity;
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public IDataModel getModel() {
        return () -> dataEntity;
    }

    @Override
    public PageCache getPageCache() {
        return pageCache;
    }

    @Override
    public <T> T getControl(String key) {
        return null;
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes,
                            ConfirmCallBackListener callBack, Map<Integer, String> btnNameMaps) {
        // Only stores the message and detail and drops the callback argument; the platform's view
        // shows a dialog and later calls back the listener.
        confirm = Pair.of(msg, detail);
    }

    @Override
    public void invokeOperation(String operateKey, OperateOption option) {
        // Only records the key and option, where the platform's view runs the operation.
        invokedOperations.add(Pair.of(operateKey, option));
    }

    /**
     * The last confirmation shown: its message and its detail.
     */
    public Pair<String, String> getConfirm() {
        return confirm;
    }

    public List<Pair<String, OperateOption>> getInvokedOperations() {
        return invokedOperations;
    }
}
