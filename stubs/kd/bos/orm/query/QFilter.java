// Stand-in for the ERP platform (not served here): a query condition; only the compare "in" is known.
package kd.bos.orm.query;

import java.util.Collection;
import java.util.function.Function;

public class QFilter {
    private final String property;
    private final Collection<?> values;

    public QFilter(String property, String compare, Object value) {
        if (!"in".equals(compare)) {
            throw new UnsupportedOperationException(compare);
        }
        this.property = property;
        this.values = (Collection<?>) value;
    }

    /** Whether the value that valueOf gives for this filter's property is one of its values. */
    public boolean test(Function<String, Object> valueOf) {
        String actual = String.valueOf(valueOf.apply(property));
        return values.stream().anyMatch(v -> String.valueOf(v).equals(actual));
    }
}
