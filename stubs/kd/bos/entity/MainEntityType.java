/* Stand-in for the host platform's class of the same name: a bill type, its name, alias (its table), DB route key and main org property. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    private final String alias;

    private final String dbRouteKey;

    private final String mainOrg;

    public MainEntityType(String name, String alias, String dbRouteKey, String mainOrg) {
        super(name);
        this.alias = alias;
        this.dbRouteKey = dbRouteKey;
        this.mainOrg = mainOrg;
    }

    public String getAlias() {
        return alias;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public String getMainOrg() {
        return mainOrg;
    }
}
