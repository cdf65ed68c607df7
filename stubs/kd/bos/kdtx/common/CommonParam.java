/* Stand-in for the host platform's class of the same name: the parameters of an eventual-consistency service call. */
package kd.bos.kdtx.common;

import java.util.HashMap;

public class CommonParam extends HashMap<String, Object> {
}
