/*
 * Builds records and row collections from alternating name and value arguments, for the example
 * and the tests.
 */
package example;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Builds the records that the host would hold, for the example and the tests.
 */
public final class Records {

    private Records() {
    }

    public static DynamicObject record(String typeName, Object... namesAndValues) {
        return record(new DynamicObjectType(typeName), namesAndValues);
    }

    /**
     * Sets each name and value pair in order; an odd count fails at the last index, a later equal
     * name overwrites an earlier one, and a name that is not a String throws ClassCastException.
     */
    public static DynamicObject record(DynamicObjectType type, Object... namesAndValues) {
        DynamicObject record = new DynamicObject(type);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            record.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return record;
    }

    public static DynamicObjectCollection rows(DynamicObject... rows) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        collection.addAll(Arrays.asList(rows));
        return collection;
    }
}
