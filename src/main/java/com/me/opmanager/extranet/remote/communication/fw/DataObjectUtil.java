/*
 * Stamps a payload with the current wall-clock time as its creation time.
 */
package com.me.opmanager.extranet.remote.communication.fw;

public class DataObjectUtil {

    /**
     * Wraps a Map, List, Vector or Element as a DataObject created now.
     */
    public static DataObject getDataObject(Object data) {
        return new DataObject(data, System.currentTimeMillis());
    }
}
