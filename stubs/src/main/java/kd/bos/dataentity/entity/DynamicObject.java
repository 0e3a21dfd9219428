// Stand-in for the platform's entity object: a map of property values read by dotted paths.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonValue;

public class DynamicObject {
    private final Map<String, Object> values;

    public DynamicObject() {
        this(new LinkedHashMap<>());
    }

    public DynamicObject(Map<String, Object> values) {
        this.values = values;
    }

    @JsonValue
    public Map<String, Object> getValues() {
        return values;
    }

    /** A reference stands for its id; anything else for itself. */
    public static Object idOf(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).values.get("id") : value;
    }

    public Object get(String path) {
        Object current = this;
        for (String name : path.split("\\.")) {
            if (current instanceof DynamicObject) {
                current = ((DynamicObject) current).values.get(name);
            } else if (!(current instanceof Number && "id".equals(name))) {
                return null;
            }
        }
        return current;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public long getLong(String path) {
        Object value = idOf(get(path));
        if (value == null) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public String getString(String path) {
        Object value = get(path);
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value == null ? null : String.valueOf(idOf(value));
    }

    public Date getDate(String path) {
        return (Date) get(path);
    }

    public boolean getBoolean(String path) {
        Object value = get(path);
        return Boolean.TRUE.equals(value) || "1".equals(value) || "true".equals(value);
    }

    public BigDecimal getBigDecimal(String path) {
        Object value = get(path);
        return value == null ? null : new BigDecimal(value.toString());
    }

    public DynamicObject getDynamicObject(String path) {
        return (DynamicObject) get(path);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        Object value = get(path);
        return value == null ? new DynamicObjectCollection() : (DynamicObjectCollection) value;
    }

    public DynamicObject copy() {
        return (DynamicObject) copyOf(this);
    }

    private static Object copyOf(Object value) {
        if (value instanceof DynamicObject) {
            Map<String, Object> copy = new LinkedHashMap<>();
            ((DynamicObject) value).values.forEach((k, v) -> copy.put(k, copyOf(v)));
            return new DynamicObject(copy);
        }
        if (value instanceof List) {
            List<Object> copy = value instanceof DynamicObjectCollection ? (List) new DynamicObjectCollection() : new ArrayList<>();
            ((List<?>) value).forEach(v -> copy.add(copyOf(v)));
            return copy;
        }
        return value instanceof Date ? new Date(((Date) value).getTime()) : value;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
