/*
 * A serializable value holder: the constructor fixes the payload and creation time, and every
 * other field starts at null or 0 until a setter fills it. ITOMEEDataTransfer.send fills the
 * routing fields, wraps the object in a batch DataObject and writes that batch with Java
 * serialization. On the receiving side, receive sets the file id on the batch.
 */
package com.me.opmanager.extranet.remote.communication.fw;

import java.io.Serializable;

/**
 * The unit of data exchanged between central and the probes: the data itself and where it comes
 * from, its message type (notificationType), priority and the ids that the acknowledgement
 * framework tracks it by.
 */
public class DataObject implements Serializable {

    /**
     * Changing this value makes batch files already waiting in the inboxes fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Must be serializable, together with everything it holds, or writing the batch throws.
     */
    private Object objectData = null;
    private String regionID = null;
    private int dataPriority = 0;
    /**
     * send stores the module id here.
     */
    private int notificationType = 0;
    /**
     * Set only by the constructor; on a batch this is the time the batch was wrapped, not the
     * inner object's time.
     */
    private long createdTime = 0;
    /**
     * Assigned only on a probe, from EEACKHandler, before the file is written; objects sent by
     * central keep null.
     */
    private String dataID = null;
    /**
     * The name of the inbox file the batch was read from, set by receive; null on the sending
     * side.
     */
    private String fileID = null;
    private String entityId = null;
    private String entityType = null;
    private String requestType = null;

    public DataObject(Object objectData, long createdTime) {
        this.objectData = objectData;
        this.createdTime = createdTime;
    }

    public Object getObjectData() {
        return objectData;
    }

    public String getRegionID() {
        return regionID;
    }

    public void setRegionID(String regionID) {
        this.regionID = regionID;
    }

    public int getDataPriority() {
        return dataPriority;
    }

    public void setDataPriority(int dataPriority) {
        this.dataPriority = dataPriority;
    }

    public int getNotificationType() {
        return notificationType;
    }

    public void setNotificationType(int notificationType) {
        this.notificationType = notificationType;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public String getDataID() {
        return dataID;
    }

    public void setDataID(String dataID) {
        this.dataID = dataID;
    }

    public String getFileID() {
        return fileID;
    }

    public void setFileID(String fileID) {
        this.fileID = fileID;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }
}
