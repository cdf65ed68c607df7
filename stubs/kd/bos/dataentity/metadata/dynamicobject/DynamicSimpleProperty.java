/* Stand-in for the host platform's class of the same name: a property of a record type, its name and value type. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicSimpleProperty {

    private final String name;

    private final Class<?> propertyType;

    /**
     * The default value is dropped here, unlike the platform's property, which keeps it as its
     * default.
     */
    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        this.name = name;
        this.propertyType = propertyType;
    }

    public String getName() {
        return name;
    }

    public Class<?> getPropertyType() {
        return propertyType;
    }

    public void setValueFast(DynamicObject dataEntity, Object value) {
        dataEntity.set(name, value);
    }
}
