/* Stand-in for the host platform's class of the same name: a record type, its name and its properties by name. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObjectType {

    private final String name;

    private final Map<String, DynamicSimpleProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Map<String, DynamicSimpleProperty> getProperties() {
        return properties;
    }

    public void registerSimpleProperty(DynamicSimpleProperty property) {
        properties.put(property.getName(), property);
    }
}
