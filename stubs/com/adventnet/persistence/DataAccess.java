/*
 * Stand-in for the outside framework's persistence API: inserts, selects and deletes through JDBC
 * on the database of NmsUtil.relapi, values always as parameters.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataAccess {

    /**
     * All rows in one statement, so that a failure inserts none of them.
     */
    public static void add(InsertQueryImpl query) throws Exception {
        List<Object[]> rows = query.getRows();
        if (rows.isEmpty()) {
            throw new Exception("Values to be inserted are not given");
        }
        String[] columns = query.getColumns();
        String row = "(?" + ",?".repeat(columns.length - 1) + ")";
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(query.getTableName())
                .append(" (").append(String.join(", ", columns)).append(") VALUES ").append(row);
        sql.append(("," + row).repeat(rows.size() - 1));
        List<Object> parameters = new ArrayList<>();
        for (Object[] values : rows) {
            parameters.addAll(Arrays.asList(values));
        }
        try {
            execute(sql.toString(), parameters);
        } catch (SQLException e) {
            // 23505: unique or primary key violation
            if ("23505".equals(e.getSQLState())) {
                throw new Exception(query.getTableName() + " :: Cannot insert duplicate key :: " + e.getMessage(), e);
            }
            throw e;
        }
    }

    public static DataObject get(SelectQuery query) throws SQLException {
        List<Object> parameters = new ArrayList<>();
        List<Row> rows = new ArrayList<>();
        try (PreparedStatement statement = prepare(query.toSQL(parameters), parameters);
             ResultSet resultSet = statement.executeQuery()) {
            ResultSetMetaData metaData = resultSet.getMetaData();
            while (resultSet.next()) {
                Map<String, Object> values = new HashMap<>();
                for (int index = 1; index <= metaData.getColumnCount(); index++) {
                    values.put(metaData.getColumnLabel(index).toUpperCase(), resultSet.getObject(index));
                }
                rows.add(new Row(values));
            }
        }
        return new DataObject(query.getTableName(), rows);
    }

    public static void delete(Criteria criteria) throws SQLException {
        List<Object> parameters = new ArrayList<>();
        String condition = criteria.toSQL(parameters);
        execute("DELETE FROM " + criteria.getColumn().getTableName() + " WHERE " + condition, parameters);
    }

    private static void execute(String sql, List<Object> parameters) throws SQLException {
        try (PreparedStatement statement = prepare(sql, parameters)) {
            statement.executeUpdate();
        }
    }

    private static PreparedStatement prepare(String sql, List<Object> parameters) throws SQLException {
        PreparedStatement statement = NmsUtil.relapi.getPreparedStatement(sql);
        for (int index = 0; index < parameters.size(); index++) {
            statement.setObject(index + 1, parameters.get(index));
        }
        return statement;
    }
}
