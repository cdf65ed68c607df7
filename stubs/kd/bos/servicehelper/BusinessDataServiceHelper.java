/*
 * Stand-in for the host platform's class of the same name: reads one in-memory store of records by
 * entity name, which the host's part fills through save. Every read gives copies, as a load from the
 * database does; references to other records are shared.
 */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    private static final Map<String, Map<Object, DynamicObject>> STORE = new ConcurrentHashMap<>();

    /**
     * The stand-in's entry for the host's part: keeps a copy of each record under its type's name
     * and its primary key.
     */
    public static void save(DynamicObject... records) {
        for (DynamicObject record : records) {
            STORE.computeIfAbsent(record.getDataEntityType().getName(), k -> new LinkedHashMap<>())
                    .put(record.getPkValue(), copy(record));
        }
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return find(entityName, filters).toArray(DynamicObject[]::new);
    }

    public static DynamicObject[] load(Object[] pkArray, DynamicObjectType type) {
        Map<Object, DynamicObject> records = STORE.getOrDefault(type.getName(), new LinkedHashMap<>());
        return Arrays.stream(pkArray).map(records::get).filter(Objects::nonNull)
                .map(BusinessDataServiceHelper::copy).toArray(DynamicObject[]::new);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        find(entityName, filters).forEach(o -> result.put(o.getPkValue(), o));
        return result;
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return find(entityName, filters).findFirst().orElse(null);
    }

    static Stream<DynamicObject> find(String entityName, QFilter[] filters) {
        return STORE.getOrDefault(entityName, new LinkedHashMap<>()).values().stream()
                .filter(o -> Arrays.stream(filters).allMatch(f -> f.test(o)))
                .map(BusinessDataServiceHelper::copy);
    }

    private static DynamicObject copy(DynamicObject record) {
        DynamicObject copy = new DynamicObject(record.getDataEntityType());
        for (String name : record.getDataEntityType().getProperties().keySet()) {
            Object value = record.get(name);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = value instanceof MulBasedataDynamicObjectCollection
                        ? new MulBasedataDynamicObjectCollection() : new DynamicObjectCollection();
                ((DynamicObjectCollection) value).forEach(row -> rows.add(copy(row)));
                value = rows;
            }
            copy.set(name, value);
        }
        return copy;
    }
}
