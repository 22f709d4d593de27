/*
 * Names and creates the daily audit tables. getCurrentrequestAuditTable builds today's name and
 * creates that table once per day, and getArchiveTables lists the existing tables by a range of
 * names. Errors are logged and never thrown.
 */
package com.me.opmanager.itomee.fw.ack;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Audit rows go into one table a day, EEDTAUDIT_yyyyMMdd, with the columns of EEDTFailures.
 */
public class EEAckDynamicTableHandler {

    private static final String AUDIT_TABLE_PREFIX = "EEDTAUDIT_";

    private static EEAckDynamicTableHandler tableHandler = null;

    /**
     * The last table this instance created. The CREATE runs again only when the day's name
     * differs, and a failed CREATE leaves this unchanged, so the next call retries it.
     */
    private String currentAuditTable = null;

    public static synchronized EEAckDynamicTableHandler getInstance() {
        return tableHandler == null ? tableHandler = new EEAckDynamicTableHandler() : tableHandler;
    }

    /**
     * Today's audit table, created when it is missing.
     */
    public synchronized String getCurrentrequestAuditTable() {
        // The name is the prefix plus the eight digits of the day in the default time zone, 18
        // characters in all.
        String table = getAuditTable(System.currentTimeMillis());
        if (!table.equals(currentAuditTable)) {
            try {
                NmsUtil.relapi.getPreparedStatement("CREATE TABLE IF NOT EXISTS " + table + " (DATAID VARCHAR(100) PRIMARY KEY, "
                        + "PROBENAME VARCHAR(100), ENTITYID VARCHAR(255), ENTITYTYPE VARCHAR(255), REQUESTTYPE VARCHAR(255), "
                        + "DATACREATEDTIME BIGINT, NOTIFICATIONTYPE INTEGER, STATUS INTEGER, DATAPROCESSEDTIME BIGINT, "
                        + "DESCRIPTION VARCHAR(500))").execute();
                currentAuditTable = table;
            } catch (Exception e) {
                OpManagerLogger.EE_ERR_TRACKER.fail("EEACK :: Audit table " + table + " could not be created :: ", e);
            }
        }
        return table;
    }

    /**
     * The audit tables that exist for the days from start to end, today's among them.
     */
    public List<String> getArchiveTables(long startTime, long endTime) {
        // Called first so that today's table exists and falls inside the listed range when endTime
        // is today.
        getCurrentrequestAuditTable();
        List<String> tables = new ArrayList<>();
        // BETWEEN on names works as a date range because yyyyMMdd sorts as text in date order, and
        // both bounds are inclusive. On a failure, the tables found so far are returned.
        try (PreparedStatement statement = NmsUtil.relapi.getPreparedStatement("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES "
                + "WHERE TABLE_SCHEMA = 'PUBLIC' AND TABLE_NAME BETWEEN ? AND ? ORDER BY TABLE_NAME")) {
            statement.setString(1, getAuditTable(startTime));
            statement.setString(2, getAuditTable(endTime));
            try (ResultSet rs = NmsUtil.relapi.executeQuery(statement)) {
                while (rs.next()) {
                    tables.add(rs.getString("TABLE_NAME"));
                }
            }
        } catch (Exception e) {
            OpManagerLogger.EE_ERR_TRACKER.fail("EEACK :: Audit tables could not be listed :: ", e);
        }
        return tables;
    }

    /**
     * A new SimpleDateFormat is made on each call because that class is not thread-safe, and
     * getArchiveTables runs unsynchronized.
     */
    private String getAuditTable(long time) {
        return AUDIT_TABLE_PREFIX + new SimpleDateFormat("yyyyMMdd").format(new Date(time));
    }
}
