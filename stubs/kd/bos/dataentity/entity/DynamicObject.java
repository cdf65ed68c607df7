/* Stand-in for the host platform's class of the same name: a record of a type, its values by property name. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class DynamicObject {

    private final DynamicObjectType type;

    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObject(DynamicObjectType type, boolean createDefault) {
        this(type);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /**
     * A name that the type holds is read as it is; a dotted name otherwise follows the references,
     * for example "org.number".
     */
    public Object get(String name) {
        int idx = name.indexOf('.');
        if (idx < 0 || type.getProperties().containsKey(name)) {
            return values.get(name);
        }
        Object ref = values.get(name.substring(0, idx));
        return ref instanceof DynamicObject ? ((DynamicObject) ref).get(name.substring(idx + 1)) : null;
    }

    /**
     * Sets a value; a property that the type lacks is registered with the value's type.
     */
    public void set(String name, Object value) {
        if (!type.getProperties().containsKey(name)) {
            Class<?> propertyType = value instanceof ILocaleString ? ILocaleString.class
                    : value instanceof DynamicObject ? DynamicObject.class : value == null ? Object.class : value.getClass();
            type.registerSimpleProperty(new DynamicSimpleProperty(name, propertyType, null));
        }
        values.put(name, value);
    }

    public Object getPkValue() {
        return get("id");
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? 0L : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : value != null && ("1".equals(value.toString()) || "true".equals(value.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null ? BigDecimal.ZERO : value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    /**
     * An entry that has no rows yet is created empty, so that rows can be added to it.
     */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value == null && name.indexOf('.') < 0) {
            value = new DynamicObjectCollection();
            set(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    public void beginInit() {
        // The stand-in has no change tracking to suspend.
    }

    public void endInit() {
        // The stand-in has no change tracking to resume.
    }
}
