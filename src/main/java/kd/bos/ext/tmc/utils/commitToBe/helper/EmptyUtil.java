/*
 * Decides whether a value counts as empty, for strings, collections, maps and arrays.
 */
package kd.bos.ext.tmc.utils.commitToBe.helper;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * 空值判断工具类
 */
public class EmptyUtil {

    /**
     * null, a blank string, an empty collection, map or array are empty.
     */
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            // Trims first, so "  " is empty.
            return value.toString().trim().isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        // Any other object, such as the number 0 or a Boolean, is never empty; an array of any
        // element type with length 0 is.
        return value.getClass().isArray() && Array.getLength(value) == 0;
    }

    public static boolean isNoEmpty(Object value) {
        return !isEmpty(value);
    }
}
