/*
 * A thin facade over one ListenerRegistration and one inbox-polling executor. Modules register
 * their listeners through it, startPolling begins reading the inbox named by getRegionID, and
 * shutDown stops polling before shutting down the registration. startPolling must run after
 * ee.region.id is set and before shutDown, because shutDown uses the executor that startPolling
 * creates.
 */
package com.me.opmanager.extranet.remote.communication.fw;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A probe's side (server role 2) of the communication: what central sends to this probe's region
 * arrives in its inbox and goes to the listeners registered here.
 */
public class NOCServerCommAPI {

    private static NOCServerCommAPI commAPI = null;

    private ListenerRegistration registration = new ListenerRegistration();

    private ScheduledExecutorService inboxPoll = null;

    /**
     * Protected so that SPPNOCHandler can extend it; each class keeps its own singleton and
     * registration.
     */
    protected NOCServerCommAPI() {
    }

    public static synchronized NOCServerCommAPI getInstance() {
        return commAPI == null ? commAPI = new NOCServerCommAPI() : commAPI;
    }

    /**
     * This probe's region id, which the start sets as ee.region.id. It names the probe's inbox.
     */
    public String getRegionID() {
        // Read on every call, so the value comes from the property as EEServer set it at start.
        return System.getProperty("ee.region.id");
    }

    public void registerForNotification(int notificationType, ModuleListener listener) throws Exception {
        registration.registerForNotification(notificationType, listener);
    }

    public void registerForNotification(int notificationType, ModuleListener listener, long timeout) throws Exception {
        registration.registerForNotification(notificationType, listener, timeout);
    }

    public void deRegister(int notificationType) {
        registration.deRegister(notificationType);
    }

    public void startPolling() {
        // The inbox name comes from getRegionID, which SPPNOCHandler overrides, so the same code
        // polls central's inbox on central.
        inboxPoll = ITOMEEDataTransfer.getInstance().startReceiving(getRegionID(), registration);
    }

    /**
     * Takes no more files, then lets the registration hand on what it holds and shut down.
     */
    public void shutDown() {
        try {
            inboxPoll.shutdown();
            // Waits up to 10 seconds for a running pass; on timeout it goes on and still shuts
            // down the registration.
            inboxPoll.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        registration.shutDown();
    }
}
