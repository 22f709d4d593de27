/* Stand-in for the outside framework's query API: rows to insert into one table. */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class InsertQueryImpl {
    private final String tableName;
    private final String[] columns;
    private final List<Object[]> rows;

    public InsertQueryImpl(String tableName, int noOfRows, String[] columns) {
        this.tableName = tableName;
        this.columns = columns;
        this.rows = new ArrayList<>(noOfRows);
    }

    public void addValues(Object[] values) {
        rows.add(values);
    }

    public String getTableName() {
        return tableName;
    }

    public String[] getColumns() {
        return columns;
    }

    public List<Object[]> getRows() {
        return rows;
    }
}
