/* Stand-in for the outside framework's query API: a select on one table. */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {
    private final Table table;
    private final List<Column> columns = new ArrayList<>();
    private Criteria criteria = null;

    public SelectQueryImpl(Table table) {
        this.table = table;
    }

    @Override
    public void addSelectColumn(Column column) {
        columns.add(column);
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public String getTableName() {
        return table.getTableName();
    }

    @Override
    public String toSQL(List<Object> parameters) {
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int index = 0; index < columns.size(); index++) {
            sql.append(index == 0 ? "" : ", ").append(columns.get(index).getColumnName());
        }
        sql.append(" FROM ").append(table.getTableName());
        if (criteria != null) {
            sql.append(" WHERE ").append(criteria.toSQL(parameters));
        }
        return sql.toString();
    }
}
