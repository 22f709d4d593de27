/*
 * Reuses the probe-side facade for central and changes only the inbox name. Its separate singleton
 * means that SPPNOCHandler.getInstance and NOCServerCommAPI.getInstance return different objects
 * with different registrations.
 */
package com.me.opmanager.extranet.remote.communication.fw.noc;

import com.me.opmanager.extranet.remote.communication.fw.ITOMEEDataTransfer;
import com.me.opmanager.extranet.remote.communication.fw.NOCServerCommAPI;

/**
 * Central's side (server role 1) of the communication: what the probes send arrives in central's
 * inbox and goes to the listeners registered here, through a ListenerRegistration of its own.
 */
public class SPPNOCHandler extends NOCServerCommAPI {

    private static SPPNOCHandler nocHandler = null;

    public static synchronized SPPNOCHandler getInstance() {
        return nocHandler == null ? nocHandler = new SPPNOCHandler() : nocHandler;
    }

    /**
     * Central's inbox is named "central".
     */
    @Override
    public String getRegionID() {
        // startPolling uses this to poll central's inbox.
        return ITOMEEDataTransfer.CENTRAL;
    }
}
