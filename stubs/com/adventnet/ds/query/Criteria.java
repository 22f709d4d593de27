/*
 * Stand-in for the outside framework's query API: a column compared with a list of values.
 * Comparator 8 is IN and 9 is NOT IN; an empty IN matches no row, an empty NOT IN every row.
 */
package com.adventnet.ds.query;

import java.util.List;

public class Criteria {
    private final Column column;
    private final Object[] values;
    private final int comparator;

    public Criteria(Column column, Object[] values, int comparator) {
        this.column = column;
        this.values = values;
        this.comparator = comparator;
    }

    public Column getColumn() {
        return column;
    }

    /**
     * The SQL condition, with a ? for each value added to parameters.
     */
    public String toSQL(List<Object> parameters) {
        // Only IN and NOT IN work in this stub; the framework's own Criteria also takes other
        // comparators, such as equality.
        if (comparator != 8 && comparator != 9) {
            throw new IllegalArgumentException("Unsupported comparator " + comparator);
        }
        if (values.length == 0) {
            return comparator == 8 ? "1=0" : "1=1";
        }
        StringBuilder sql = new StringBuilder(column.getColumnName()).append(comparator == 8 ? " IN (" : " NOT IN (");
        for (int index = 0; index < values.length; index++) {
            sql.append(index == 0 ? "?" : ",?");
            parameters.add(values[index]);
        }
        return sql.append(')').toString();
    }
}
