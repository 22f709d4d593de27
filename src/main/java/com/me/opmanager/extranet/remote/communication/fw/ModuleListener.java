/*
 * Implemented by each module that receives data: setRequest handles one data object at a time, and
 * getModuleID identifies the module.
 */
package com.me.opmanager.extranet.remote.communication.fw;

import java.util.Properties;

/**
 * A module's listener for one message type of DataTransferID, registered with a
 * ListenerRegistration.
 */
public interface ModuleListener {

    /**
     * Handles one received data object; returns null when it was processed, otherwise the
     * response whose "FailureReason" tells why not.
     */
    Properties setRequest(DataObject dataObject);

    int getModuleID();

    void shutDown();
}
