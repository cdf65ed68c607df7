/* Stand-in for the host platform's class of the same name: the host sets the bills and the operation key, calls validate() and reads the messages. */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;

    private String operateKey;

    private final Map<ExtendedDataEntity, List<String>> errors = new LinkedHashMap<>();

    private final Map<ExtendedDataEntity, List<String>> warnings = new LinkedHashMap<>();

    public abstract void validate();

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.computeIfAbsent(dataEntity, k -> new ArrayList<>()).add(message);
    }

    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        warnings.computeIfAbsent(dataEntity, k -> new ArrayList<>()).add(message);
    }

    public Map<ExtendedDataEntity, List<String>> getErrors() {
        return errors;
    }

    public Map<ExtendedDataEntity, List<String>> getWarnings() {
        return warnings;
    }
}
