// Stand-in for the platform's database: rows per entity name, kept in memory.
package kd.bos.orm;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class EntityStore {
    private static final Map<String, List<DynamicObject>> TABLES = new LinkedHashMap<>();
    private static long nextId = 1;

    /** Loads scenario rows: nested objects are references, lists of objects entries. */
    public static synchronized void load(Map<String, List<Map<String, Object>>> data) {
        data.forEach((entity, rows) -> rows.forEach(row -> save(entity, (DynamicObject) convert(row))));
    }

    public static synchronized void clear() {
        TABLES.clear();
        nextId = 1;
    }

    public static synchronized List<DynamicObject> query(String entity, QFilter[] filters, String orderBy) {
        Stream<DynamicObject> rows = TABLES.getOrDefault(entity, new ArrayList<>()).stream()
                .filter(row -> filters == null || Stream.of(filters).allMatch(f -> f == null || f.test(row)));
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> order = (a, b) -> 0;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                Comparator<DynamicObject> byField = (a, b) -> QFilter.compare(a.get(words[0]), b.get(words[0]));
                order = order.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? byField.reversed() : byField);
            }
            rows = rows.sorted(order);
        }
        return rows.map(DynamicObject::copy).collect(Collectors.toList());
    }

    /** Saves a copy of the row; a row without id gets a new one, written back to it. */
    public static synchronized void save(String entity, DynamicObject row) {
        long id = row.getLong("id");
        if (id == 0) {
            id = nextId;
            row.set("id", id);
        }
        nextId = Math.max(nextId, id + 1);
        List<DynamicObject> rows = TABLES.computeIfAbsent(entity, k -> new ArrayList<>());
        long rowId = id;
        rows.removeIf(old -> old.getLong("id") == rowId);
        rows.add(row.copy());
    }

    public static synchronized void delete(String entity, QFilter[] filters) {
        query(entity, filters, null).forEach(row -> TABLES.get(entity).removeIf(old -> old.getLong("id") == row.getLong("id")));
    }

    public static synchronized Map<String, List<DynamicObject>> dump() {
        Map<String, List<DynamicObject>> copy = new LinkedHashMap<>();
        TABLES.forEach((entity, rows) -> copy.put(entity, query(entity, null, null)));
        return copy;
    }

    private static Object convert(Object value) {
        if (value instanceof Map) {
            Map<String, Object> values = new LinkedHashMap<>();
            ((Map<String, Object>) value).forEach((k, v) -> values.put(k, convert(v)));
            return new DynamicObject(values);
        }
        if (value instanceof List) {
            List<Object> list = ((List<?>) value).stream().anyMatch(v -> v instanceof Map)
                    ? (List) new DynamicObjectCollection() : new ArrayList<>();
            ((List<?>) value).forEach(v -> list.add(convert(v)));
            return list;
        }
        if (value instanceof Integer || value instanceof BigInteger) {
            return ((Number) value).longValue();
        }
        if (value instanceof Double) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            try {
                String text = (String) value;
                return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
            } catch (ParseException e) {
                return value;
            }
        }
        return value;
    }
}
