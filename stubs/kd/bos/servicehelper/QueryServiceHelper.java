/* Stand-in for the host platform's class of the same name: the selected paths of a stored record, with "as" aliases, as one flat record. */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObject record = BusinessDataServiceHelper.find(entityName, filters).findFirst().orElse(null);
        if (record == null) {
            return null;
        }
        DynamicObject row = new DynamicObject(new DynamicObjectType(entityName));
        for (String field : selectFields.split(",")) {
            String[] pathAndAlias = field.trim().split("\\s+as\\s+");
            Object value = record.get(pathAndAlias[0]);
            row.set(pathAndAlias[pathAndAlias.length - 1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        return row;
    }
}
