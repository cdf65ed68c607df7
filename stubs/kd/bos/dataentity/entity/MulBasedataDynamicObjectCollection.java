/* Stand-in for the host platform's class of the same name: a multi-select base-data value, each row holding its item under "fbasedataid". */
package kd.bos.dataentity.entity;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
}
