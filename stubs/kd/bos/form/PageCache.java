/* Stand-in for the host platform's page cache: strings kept between the requests of one page. */
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class PageCache {

    private final Map<String, String> values = new HashMap<>();

    public void put(String key, String value) {
        values.put(key, value);
    }

    public String get(String key) {
        return values.get(key);
    }

    public void remove(String key) {
        values.remove(key);
    }
}
