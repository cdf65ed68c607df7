package kd.bos.ext.tmc;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

/**
 * Builds the records that the host would hold, for the tests.
 */
public final class Records {

    private static final AtomicLong IDS = new AtomicLong(1000);

    private static final Map<String, DynamicObjectType> TYPES = new ConcurrentHashMap<>();

    private Records() {
    }

    public static long nextId() {
        return IDS.incrementAndGet();
    }

    /**
     * A bill type of its own for each test, so that the tests share no rules, lists or tables.
     */
    public static MainEntityType billType(String prefix) {
        String name = prefix + nextId();
        return new MainEntityType(name, "t_" + name, "test", "org");
    }

    public static DynamicObject record(String typeName, Object... namesAndValues) {
        return record(TYPES.computeIfAbsent(typeName, DynamicObjectType::new), namesAndValues);
    }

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
