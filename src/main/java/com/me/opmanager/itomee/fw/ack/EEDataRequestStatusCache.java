/*
 * Holds one row for an acknowledgement table. The seven-argument constructor describes a data id,
 * the three-argument one a file, and the chained setters fill in the rest. getValues reads the
 * fields back by column name, in the order the table's column list gives, so one object can fill a
 * row of any of the tables.
 */
package com.me.opmanager.itomee.fw.ack;

import java.io.Serializable;

/**
 * The status of one data id, or of one file, until it is written to its table.
 */
public class EEDataRequestStatusCache implements Serializable {

    /**
     * Fixed so that serialized instances stay readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String dataID = null;
    private String fileName = null;
    private String probeName = null;
    private int status = 0;
    private String entityId = null;
    private String entityType = null;
    private String requestType = null;
    private long dataCreatedTime = 0;
    private int notificationType = 0;
    private long dataProcessedTime = 0;
    private String description = null;

    /**
     * probeName and fileName stay null here until their setters are called.
     */
    public EEDataRequestStatusCache(String dataID, int status, String entityId, String entityType, String requestType, long dataCreatedTime, int notificationType) {
        this.dataID = dataID;
        this.status = status;
        this.entityId = entityId;
        this.entityType = entityType;
        this.requestType = requestType;
        this.dataCreatedTime = dataCreatedTime;
        this.notificationType = notificationType;
    }

    public EEDataRequestStatusCache(String probeName, String fileName, int status) {
        this.probeName = probeName;
        this.fileName = fileName;
        this.status = status;
    }

    public void setProbeName(String probeName) {
        this.probeName = probeName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Returns this so that calls chain, as in setStatus(s).setDescription(d).
     */
    public EEDataRequestStatusCache setStatus(int status) {
        this.status = status;
        return this;
    }

    public EEDataRequestStatusCache setDescription(String description) {
        this.description = description;
        return this;
    }

    public EEDataRequestStatusCache setDataProcessedTime(long dataProcessedTime) {
        this.dataProcessedTime = dataProcessedTime;
        return this;
    }

    /**
     * The values of a row of the table, in the column order of EEACKConstants.
     */
    public Object[] getValues(String tableName) {
        // Fields never set come back as null or 0. For the columns FILENAME, PROBENAME, STATUS and
        // DATAPROCESSEDTIME, the array is {fileName, probeName, status, dataProcessedTime}, with
        // the numbers boxed.
        String[] columns = EEACKUtil.getInstance().getColumns(tableName);
        Object[] values = new Object[columns.length];
        for (int index = 0; index < columns.length; index++) {
            values[index] = getValue(columns[index]);
        }
        return values;
    }

    /**
     * Names are matched exactly, so a column name in another case falls through to the default.
     */
    private Object getValue(String column) {
        switch (column) {
            case "DATAID":
                return dataID;
            case "FILENAME":
                return fileName;
            case "PROBENAME":
                return probeName;
            case "STATUS":
                return status;
            case "ENTITYID":
                return entityId;
            case "ENTITYTYPE":
                return entityType;
            case "REQUESTTYPE":
                return requestType;
            case "DATACREATEDTIME":
                return dataCreatedTime;
            case "NOTIFICATIONTYPE":
                return notificationType;
            case "DATAPROCESSEDTIME":
                return dataProcessedTime;
            // Any column not named above, not only DESCRIPTION, yields the description.
            default:
                return description;
        }
    }
}
