/* Stand-in for the outside framework's persistence API: the rows that a select returned. */
package com.adventnet.persistence;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DataObject {
    private final String tableName;
    private final List<Row> rows;

    DataObject(String tableName, List<Row> rows) {
        this.tableName = tableName;
        this.rows = rows;
    }

    public Iterator getRows(String tableName) {
        return this.tableName.equalsIgnoreCase(tableName) ? rows.iterator() : Collections.emptyIterator();
    }
}
