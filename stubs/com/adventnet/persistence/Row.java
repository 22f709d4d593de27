/* Stand-in for the outside framework's persistence API: one row, read by column name in any case. */
package com.adventnet.persistence;

import java.util.Map;

public class Row {
    private final Map<String, Object> values;

    Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String columnName) {
        return values.get(columnName.toUpperCase());
    }
}
