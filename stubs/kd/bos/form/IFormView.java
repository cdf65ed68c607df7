/* Stand-in for the host platform's interface of the same name: a form's view. */
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {

    String getEntityId();

    IDataModel getModel();

    PageCache getPageCache();

    <T> T getControl(String key);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes confirmTypes,
                     ConfirmCallBackListener callBack, Map<Integer, String> btnNameMaps);

    void invokeOperation(String operateKey, OperateOption option);
}
