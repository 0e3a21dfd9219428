// Stand-in for the platform's query filter, evaluated in memory by the entity store.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> nests = new ArrayList<>();
    private final List<Boolean> nestIsAnd = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public QFilter and(QFilter filter) {
        nests.add(filter);
        nestIsAnd.add(Boolean.TRUE);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(filter);
        nestIsAnd.add(Boolean.FALSE);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Evaluates this filter and its nested ones from left to right. */
    public boolean test(DynamicObject row) {
        boolean result = testSelf(DynamicObject.idOf(row.get(property)));
        for (int i = 0; i < nests.size(); i++) {
            result = nestIsAnd.get(i) ? result && nests.get(i).test(row) : result || nests.get(i).test(row);
        }
        return result;
    }

    private boolean testSelf(Object actual) {
        switch (cp.toLowerCase()) {
            case "is null":
                return actual == null;
            case "in":
                return actual != null && values().stream().anyMatch(v -> compare(actual, v) == 0);
            case "not in":
                return actual == null || values().stream().noneMatch(v -> compare(actual, v) == 0);
            case "!=":
                return actual == null || compare(actual, value) != 0;
            // Operators that the platform's QFilter also accepts, such as "like" or "is not null",
            // are not handled in this stub: they give false when either side is null and otherwise
            // throw.
            default:
                if (actual == null || value == null) {
                    return false;
                }
                int c = compare(actual, value);
                switch (cp) {
                    case "=": return c == 0;
                    case ">": return c > 0;
                    case "<": return c < 0;
                    case ">=": return c >= 0;
                    case "<=": return c <= 0;
                    default: throw new IllegalArgumentException("unknown operator " + cp);
                }
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        return value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
    }

    /** Numbers by value, dates by time, references by id, the rest by text; nulls first. */
    public static int compare(Object left, Object right) {
        left = DynamicObject.idOf(left);
        right = DynamicObject.idOf(right);
        if (left == null || right == null) {
            return left == right ? 0 : left == null ? -1 : 1;
        }
        if (left instanceof Number && right instanceof Number) {
            return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString()));
        }
        if (left instanceof Date && right instanceof Date) {
            return Long.compare(((Date) left).getTime(), ((Date) right).getTime());
        }
        return String.valueOf(left).compareTo(String.valueOf(right));
    }
}
