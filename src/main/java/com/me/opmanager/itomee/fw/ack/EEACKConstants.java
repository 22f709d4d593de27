/*
 * Fixes the column order of the acknowledgement tables so that row values and insert statements
 * line up by position.
 */
package com.me.opmanager.itomee.fw.ack;

/**
 * The columns of the acknowledgement tables, in the order of their insert values. The first column
 * of each is the key that deletes match.
 */
public interface EEACKConstants {

    public static final String[] EEDT_STATUS_COLUMNS = {"DATAID", "FILENAME", "ENTITYID", "ENTITYTYPE", "REQUESTTYPE", "DATACREATEDTIME", "NOTIFICATIONTYPE", "STATUS"};

    public static final String[] EEDT_FAILURES_COLUMNS = {"DATAID", "PROBENAME", "ENTITYID", "ENTITYTYPE", "REQUESTTYPE", "DATACREATEDTIME", "NOTIFICATIONTYPE", "STATUS", "DATAPROCESSEDTIME", "DESCRIPTION"};

    /**
     * This is the same array object, not a copy, so a change to one changes the other.
     */
    public static final String[] EEDT_AUDIT_COLUMNS = EEDT_FAILURES_COLUMNS;

    public static final String[] EERFT_STATUS_COLUMNS = {"FILENAME", "PROBENAME", "STATUS", "DATAPROCESSEDTIME"};
}
