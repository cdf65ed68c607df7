/* Stand-in for the host platform's class of the same name. */
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isNotBlank(String value) {
        return org.apache.commons.lang3.StringUtils.isNotBlank(value);
    }
}
