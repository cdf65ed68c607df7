/* Stand-in for the host platform's class of the same name: property, compare ("=", "in", "like") and value, joined with "and". */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;

public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /**
     * Whether the record matches: a dotted property follows the references and matches when any
     * entry row matches; a reference compares by its primary key.
     */
    public boolean test(DynamicObject record) {
        List<Object> found = new ArrayList<>();
        collect(record, property, found);
        boolean match = found.stream().anyMatch(this::compare);
        return match && ands.stream().allMatch(f -> f.test(record));
    }

    private boolean compare(Object actual) {
        String text = String.valueOf(actual);
        switch (cp) {
            case "=":
                return text.equals(String.valueOf(value));
            case "in":
                Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
                return values.stream().anyMatch(v -> text.equals(String.valueOf(v)));
            case "like":
                String regex = ("\\Q" + value + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                return actual != null && Pattern.matches(regex, text);
            // Compares other than "=", "in" and "like" throw here, whereas the platform's QFilter
            // also takes others such as ">" or "!=", so a filter that works on the platform can
            // fail in this stub.
            default:
                throw new UnsupportedOperationException("compare " + cp);
        }
    }

    private static void collect(Object current, String path, List<Object> found) {
        if (current instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) current) {
                collect(current instanceof MulBasedataDynamicObjectCollection ? row.get("fbasedataid") : row, path, found);
            }
        } else if (path == null) {
            found.add(current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current);
        } else if (current instanceof DynamicObject) {
            int idx = path.indexOf('.');
            collect(((DynamicObject) current).get(idx < 0 ? path : path.substring(0, idx)), idx < 0 ? null : path.substring(idx + 1), found);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + value);
        ands.forEach(f -> sb.append(" and ").append(f));
        return sb.toString();
    }
}
