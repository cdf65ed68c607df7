/* Stand-in for the host platform's interface of the same name: a form's data. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataModel {

    DynamicObject getDataEntity();
}
