/* Stand-in for the host platform's class of the same name: the rows of an entry. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
}
