/* Stand-in for the outside framework's query API: a select on one table. */
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {
    void addSelectColumn(Column column);

    void setCriteria(Criteria criteria);

    /**
     * The SQL of this query, with a ? for each value added to parameters.
     */
    String toSQL(List<Object> parameters);

    String getTableName();
}
