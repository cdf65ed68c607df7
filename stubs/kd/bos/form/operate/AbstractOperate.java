/* Stand-in for the host platform's class of the same name: an operation, its key, its type and its option. */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class AbstractOperate {

    private final String operateKey;

    private final String type;

    private final OperateOption option;

    public AbstractOperate(String operateKey, String type, OperateOption option) {
        this.operateKey = operateKey;
        this.type = type;
        this.option = option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getType() {
        return type;
    }

    public OperateOption getOption() {
        return option;
    }
}
