// Stand-in for the payroll base library's app cache: values kept as JSON text per app.
package kd.swc.hsbp.common.cache;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.ObjectMapper;

public class SWCAppCache {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Map<String, SWCAppCache> CACHES = new ConcurrentHashMap<>();
    private final Map<String, String> entries = new ConcurrentHashMap<>();

    public static SWCAppCache get(String appId) {
        return CACHES.computeIfAbsent(appId, k -> new SWCAppCache());
    }

    public void put(String key, Object value) {
        try {
            entries.put(key, MAPPER.writeValueAsString(value));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public <T> T get(String key, Class<T> type) {
        String text = entries.get(key);
        try {
            return text == null ? null : MAPPER.readValue(text, type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Map<String, Map<String, Object>> dump() {
        Map<String, Map<String, Object>> copy = new LinkedHashMap<>();
        CACHES.forEach((app, cache) -> {
            Map<String, Object> values = new LinkedHashMap<>();
            cache.entries.keySet().forEach(key -> values.put(key, cache.get(key, Object.class)));
            copy.put(app, values);
        });
        return copy;
    }

    public static void clear() {
        CACHES.clear();
    }
}
