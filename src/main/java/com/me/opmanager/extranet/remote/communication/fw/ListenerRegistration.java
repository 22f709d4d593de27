/*
 * Routes incoming data objects to module listeners, keyed by notification type. Objects with
 * priority zero go straight to a small on-demand scheduler. All others queue per region on a
 * ListenerNotifier, which delivers them in order on the shared communication scheduler and, on a
 * central server, records acknowledgement statuses. A timed registration also schedules an
 * ErrorNotifier, which sends a fixed error object to the listener unless on-demand data arrives
 * first and cancels it. If the database link drops and data-loss prevention is on, the undelivered
 * data moves to the pending buffer, and shutDown drains every region queue before stopping the
 * listeners and the schedulers.
 */
package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.management.scheduler.Scheduler;
import com.adventnet.me.opmanager.server.audit.DataCollectionAudit;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.manageengine.opmanager.server.diagnostics.EEDataProcessingStatHandler;
import com.me.opmanager.extranet.remote.services.noc.DistributedNocUtil;
import com.me.opmanager.extranet.remote.services.noc.RegionalServerHandler;
import com.me.opmanager.extranet.utils.common.XmlParseUtil;
import com.me.opmanager.extranet.utils.server.buffer.Buffer;
import com.me.opmanager.itomee.OpmeeHandler;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;
import com.me.opmanager.itomee.fw.ack.EEACKHandler;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import org.w3c.dom.Element;

public class ListenerRegistration {
    /**
     * Maps each region ID to its active ListenerNotifier, with at most one per region. The
     * notifier removes its own entry when its queue is empty, and publish and the notifier change
     * this map only while holding this instance's lock.
     */
    private Hashtable probeList = null;
    /**
     * Maps the notification type, as a decimal string, to its single registered ModuleListener.
     */
    private Hashtable listenerList = null;
    /**
     * Holds the ErrorNotifier for each type registered with a timeout, so the first on-demand
     * delivery for that type can cancel it.
     */
    private Hashtable errorNotifierList = null;
    private static Scheduler listenerScheduler = null;
    private static Scheduler onDemandScheduler = null;
    private static Scheduler deregisterScheduler = null;
    /**
     * Built once, when the deregistration scheduler is first created, and sent by every
     * ErrorNotifier that fires.
     */
    private static DataObject deregData = null;
    /**
     * Receives the undelivered data during a database outage, and shutDown closes it when it is
     * set.
     */
    public static Buffer pendingDataBuffer = null;
    /**
     * Set to true by a notifier that stops because the database connection is down.
     */
    public static boolean halt_data_processing = false;
    /**
     * Counts the queued batches that do not have priority zero: publish adds one for each batch,
     * and each batch is taken off once, when delivered or when moved to pending.
     */
    protected static AtomicInteger bufferSize = new AtomicInteger(0);

    private Object shutDownObject = null;

    public ListenerRegistration() {
        probeList = new Hashtable();
        listenerList = new Hashtable();
        errorNotifierList = new Hashtable();
        
        shutDownObject = new Object();
        // The schedulers are static, so only the first instance creates them. The worker count is
        // the regional server count at that moment. shutDown stops and nulls them, so the next
        // instance creates fresh ones.
        if (listenerScheduler == null) {
            int workers_count = RegionalServerHandler.getInstance().getRegionalServerCount();
            listenerScheduler = Scheduler.createScheduler("Opmee_Communication", workers_count);
            listenerScheduler.start();
        }

        // The on-demand scheduler has a fixed three workers, whatever the region count.
        if (onDemandScheduler == null) {
            onDemandScheduler = Scheduler.createScheduler("Opmee_OnDemandScheduler", 3);
            onDemandScheduler.start();
        }
    }

    /**
     * Allows one listener per type. A duplicate raises IllegalArgumentException, which the catch
     * rewraps as a plain Exception carrying only the message.
     */
    public void registerForNotification(int notificationType,
            ModuleListener listener) throws Exception {
        try {
            String notifTypeStr = String.valueOf(notificationType);
            if (listenerList.get(notifTypeStr) != null) {
                throw new IllegalArgumentException(
                        "Already registered for this notification Type");
            } else {
                listenerList.put(notifTypeStr, listener);
            }
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * The timeout is in seconds, so a timeout of 30 fires the ErrorNotifier 30,000 ms from now.
     * Registering first means a duplicate type throws before anything is scheduled.
     */
    public void registerForNotification(int notificationType,
            ModuleListener listener, long timeout) throws Exception {
        this.registerForNotification(notificationType, listener);

        deregisterScheduler = getDeregistrationScheduler();

        ErrorNotifier en = new ErrorNotifier(notificationType);
        deregisterScheduler
                .scheduleTask(en, System.currentTimeMillis() + timeout * 1000);
        errorNotifierList.put(String.valueOf(notificationType), en);

    }

    /**
     * Synchronized so that concurrent timed registrations create only one single-worker scheduler
     * and build the shared error object once.
     */
    private synchronized Scheduler getDeregistrationScheduler() {
        if (deregisterScheduler == null) {
            deregisterScheduler = Scheduler.createScheduler(
                    "DeRegisterScheduler", 1);
            deregisterScheduler.start();

            createDeregistrationElement();
        }

        return deregisterScheduler;
    }

    /**
     * Wraps a single Error property in an XML element inside a document element, then converts it
     * to the data object that ErrorNotifier sends.
     */
    private void createDeregistrationElement() {
        Properties deregProp = new Properties();
        deregProp.put("Error", "No response from the DMS. The DMS may be down");
        Element deregEle = XmlParseUtil.createNodeFromProperties(deregProp,
                "Error");
        Element element = XmlParseUtil.createDocElement(deregEle);
        deregData = DataObjectUtil.getDataObject(element);
    }

    public boolean isNotificationTypeExist(int notificationType) {
        String notifTypeStr = String.valueOf(notificationType);
        if (listenerList.get(notifTypeStr) != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns false for a null object or when no listener is registered, true once the object is
     * queued, and false if queueing throws.
     */
    public boolean publish(DataObject dataObject) {
        if (dataObject == null) {
            return false;
        }
        if (listenerList.size() == 0) {
            return false;
        }
        int priority = dataObject.getDataPriority();
        try {
            // Priority-zero data skips the region queue and bufferSize, and is delivered about 10
            // ms later with no acknowledgement handling.
            if (priority == 0) {
                // this scheduler executes the data object on a different thread
                    OnDemandListenerNotifier th = new OnDemandListenerNotifier(dataObject);
                    onDemandScheduler.scheduleTask(th, System.currentTimeMillis() + 10L);
            } else {
                bufferSize.incrementAndGet();
                String probeName = dataObject.getRegionID();
                ListenerNotifier ln = null;
                boolean scheduleNotifier = false;
                // Lookup, creation, queueing and the status check happen under the lock that the
                // notifier also takes when it ends. Concurrent publishers for the same region
                // therefore share one notifier, and only the creator schedules it.
                synchronized (this) {
                    ln = (ListenerNotifier) probeList.get(probeName);
                    if (ln == null) {
                        ln = new ListenerNotifier(probeName);
                        probeList.put(probeName, ln);
                        scheduleNotifier = true;
                    }
                    ln.setDataObject(dataObject);

                    // An existing notifier that is not running is scheduled again. A running one
                    // either picks up the new batch in its drain loop or reschedules itself when
                    // it ends.
                    if (!scheduleNotifier) {
                        if (!ln.getSchedulerStatus()) {
                            scheduleNotifier = true;
                        }
                    }
                }
                if (scheduleNotifier) {
                    // this scheduler executes the data object on a different thread
                    listenerScheduler.scheduleTask(ln,
                            System.currentTimeMillis());
                }
            }
            return true;
        } catch (Exception e) {
            OpManagerLogger.DISTERR.fail(
                    "Error in publishing element to the listeners", e);
            return false;
        }
    }

    /**
     * Removes only the listener. A pending ErrorNotifier for this type stays scheduled, and when
     * it fires it finds no listener and logs the lost data.
     */
    public void deRegister(int notificationType) {
        String notifTypeStr = String.valueOf(notificationType);
        listenerList.remove(notifTypeStr);
    }

    /**
     * Closes the pending buffer, then polls every 100 ms until every region notifier has removed
     * itself. Only after that are the listeners shut down. The schedulers are stopped and nulled
     * even if this fails.
     */
    public void shutDown() {
        
            try {
                if(pendingDataBuffer != null) {
                    pendingDataBuffer.close();
                }
                while(!probeList.isEmpty()) {
                    try {
            
                        Thread.sleep(100L);
            
                    } catch (Exception excep) {}
        
                    Enumeration probeEnum = probeList.elements();
                    ListenerNotifier ln = null;
        
                    if (probeEnum != null) {
        
                        while (probeEnum.hasMoreElements()) {
                            ln = (ListenerNotifier) probeEnum.nextElement();
                            // A notifier that is not running is run directly on this thread, so
                            // its leftover batches are delivered and it removes itself from
                            // probeList. This lets the loop end.
                            if(!ln.getSchedulerStatus()) {
                                    ln.run();
                            }
                        }
        
                    }
                }
                
                Enumeration en = listenerList.elements();
        
                while (en.hasMoreElements()) {
                    try {
                        ((ModuleListener) en.nextElement()).shutDown();
                    } catch (Exception excep) {
                        excep.printStackTrace();
                    }
                }
            } catch (Exception excep) {
                excep.printStackTrace();
            } finally {
                // Both schedulers are created together in the constructor, so the check on one
                // covers stopping both.
                if (onDemandScheduler != null) {
                    onDemandScheduler.stop();
                    listenerScheduler.stop();
                }
                onDemandScheduler = null;
                listenerScheduler = null;
            }
        
        
    }

    /**
     * Accepts every region here. Because it is protected, a subclass can override it, and a false
     * result sends the data down the error path without delivering it.
     */
    protected boolean isValidProbe(String probeName) {

        return true;

    }

    /**
     * Per-region first-in, first-out queue of batch data objects. Each batch holds a Vector of
     * inner data objects, which are delivered one by one.
     */
    private class ListenerNotifier implements Runnable {
        private Vector dataList = null;
        private String probeName = null;
        /**
         * True only while run is executing, and read by publish under the outer lock to decide
         * whether to reschedule.
         */
        private boolean schedulerStatus = false;

        public ListenerNotifier(String probeName) {
            dataList = new Vector();
            this.probeName = probeName;
        }

        public void setDataObject(DataObject dataObject) {
            dataList.add(dataObject);
        }
        
        public boolean getSchedulerStatus() {
            return this.schedulerStatus;
        }

        /**
         * Synchronized so that two scheduled runs of the same notifier never interleave. Batches
         * are taken oldest first.
         */
        @Override
        public synchronized void run() {
            this.schedulerStatus = true;
            List<String> dataIDs = new ArrayList<String>();
            while (!dataList.isEmpty()) {
                try {
                    DataObject dataObject = (DataObject) dataList.remove(0);
                    Vector dataObjectVec = (Vector) dataObject.getObjectData();
                    // Counts down from the starting size and always removes index 0, so the inner
                    // objects are delivered in order. Whatever is left in the Vector has not yet
                    // been delivered.
                    for (int i = dataObjectVec.size(); i > 0; i--) {
                        DataObject dataObj = (DataObject) dataObjectVec
                                .remove(0);

                        int notificationType = dataObj.getNotificationType();
                        long dataCreatedTime = dataObj.getCreatedTime();
                        
                        // On a central server, status 4 is cached for each inner object before it
                        // is delivered.
                        if (NmsUtil.isCentral) {
                            EEACKHandler.getInstance().createStatusCache(dataObj, 4, probeName);
                            
                        }
                        
                        String notType = String.valueOf(notificationType);
                        ModuleListener listener = (ModuleListener) listenerList
                                .get(notType);
                        long time = 0;
                        Properties response = null;
                        if (listener != null && isValidProbe(probeName)) {
                            long startTime = System.currentTimeMillis();
                            try {
                                response = listener.setRequest(dataObj);
                            } catch (Exception e) {
                                OpManagerLogger.DISTERR
                                        .fail(
                                                "Error occurs in processing the data in Listener Registration",
                                                e);
                                // An exception becomes ACK response properties carrying its
                                // message, so the status step below treats it as a non-null
                                // response.
                                response = EEFrameworkUtil.sendACKResponse(e.getMessage());
                            }
                            time = System.currentTimeMillis() - startTime;
                            EEDataProcessingStatHandler.getInstance().addProcessingTime(probeName, dataCreatedTime);
                            // This applies only when the connection flag is false and the system
                            // property enableDataLossPrevention is "true". Putting the current
                            // object back at index 0 keeps it with the rest of the batch, the
                            // break leaves the inner loop, and moveDataToPending empties dataList,
                            // so the outer loop also ends.
                            if (NmsUtil.isDBConnectionAlive == false && "true".equals(System.getProperty("enableDataLossPrevention", "false"))) {
                            	OpManagerLogger.DISTERR.fail("DB in Disconnected so setting halt_data_processing true. ", null);
                            	halt_data_processing = true;
                            	dataObjectVec.add(0, dataObj);
                            	moveDataToPending(dataObjectVec);
                            	break;
                            }
                            
                            
                            
                        } else {
                            // Reached when no listener is registered for the type or the region is
                            // rejected. The client warning goes out on its own thread.
                            sendErrorToClient();
                            OpManagerLogger.DISTERR
                                    .fail(
                                            "Data lost for Region "
                                                    + probeName
                                                    + " since DMSname is invalid or no listener registered for module id. "
                                                    + notType, null);
                        }
                        // Only inner objects with a non-blank data ID get a status update and
                        // acknowledgement. A null response gives status 5 and adds the ID for the
                        // audit table, while a non-null one gives status 7 with its FailureReason.
                        if (NmsUtil.isCentral && dataObj.getDataID() != null && !dataObj.getDataID().trim().equals("")) {
                            if (response == null) {
                                dataIDs.add(dataObj.getDataID());
                                EEACKHandler.getInstance().updateStatus(dataObj.getDataID(), 5, System.currentTimeMillis());
                                EEACKHandler.getInstance().returnACKtoProbe(dataObj.getDataID(), probeName, 5);
                            }
                            else {
                                EEACKHandler.getInstance().updateStatus(dataObj.getDataID(), 7, System.currentTimeMillis(), response.getProperty("FailureReason"));
                                EEACKHandler.getInstance().returnACKtoProbe(dataObj.getDataID(), probeName, 7);
                            }
                        }
                        // The processing time is recorded as 0 when no listener was called.
                        DataCollectionAudit.getInstance()
                                .increamentModuleDataCount(probeName, notType,
                                        time);

                    }
                    
                    // After a batch ends, its non-blank file ID is removed from the EERFTStatus
                    // table and acknowledged with status 6.
                    if (NmsUtil.isCentral && dataObject.getFileID() != null && !dataObject.getFileID().trim().equals("")) {
                        EEACKHandler.getInstance().removeFromTable(dataObject.getFileID(), "EERFTStatus");
                        EEACKHandler.getInstance().returnACKtoProbe(dataObject.getFileID(), probeName, 6);
                    }

                } catch (Exception e) {
                    OpManagerLogger.DISTERR.fail(
                            "Error occurs in processing the data in Listener Registration",
                            e);
                }
                // Outside the try, so each batch taken from the queue lowers the count once, even
                // when processing it failed.
                bufferSize.decrementAndGet();
            }
            // IDs that received status 5 during this run are written to the EEDTAudit table in one
            // call.
            if (NmsUtil.isCentral && dataIDs.size() > 0) {
                EEACKHandler.getInstance().addToTable(dataIDs, "EEDTAudit");
            }
            // Under the publishers' lock: a notifier with nothing left removes itself, so the next
            // publish for this region creates a new notifier; one that was handed data after its
            // last pass is scheduled again.
            synchronized (ListenerRegistration.this) {
                this.schedulerStatus = false;
                if (dataList.isEmpty()) {
                    // The two-argument remove deletes the entry only while it still maps to this
                    // notifier.
                    probeList.remove(probeName, this);
                } else {
                    listenerScheduler.scheduleTask(this, System.currentTimeMillis());
                }
            }
        }
        
        /**
         * Wraps the undelivered inner objects into one data object with this region and priority
         * -1, then moves every queued batch to the buffer as well. The logged count is the queued
         * batches plus the current one, so two waiting batches log 3; the current batch's count is
         * lowered by run.
         */
        private void moveDataToPending(Vector dataObjectVec) {
        	try {
        		OpManagerLogger.DISTERR.fail( "DB not Alive so stopping the Process :: " + NmsUtil.isDBConnectionAlive
        				, null);
        		DataObject currProcessingDataObj = DataObjectUtil.getDataObject(dataObjectVec);
        		currProcessingDataObj.setRegionID(probeName);
        		currProcessingDataObj.setDataPriority(-1);
        		pendingDataBuffer.add(currProcessingDataObj);
        	} catch(Exception exception) {
        		OpManagerLogger.DISTERR.fail("Error occurred while moving data to pending :: ", exception);
        	}
        	OpManagerLogger.DISTERR.fail("DB not Alive so adding the data to Pending files :: ThreadID "+Thread.currentThread().getId() + " :: No of Data :: " + (dataList.size()+1), null);
			while(!dataList.isEmpty()) {
				pendingDataBuffer.add((DataObject)dataList.remove(0));
				bufferSize.decrementAndGet();
			}
		}
        
        /**
         * Runs on a new thread, so the name lookup and the client message do not hold up the
         * delivery loop. When the server role is 2, the fixed name "OpManager Central" is used in
         * place of the region's display name.
         */
        public void sendErrorToClient() {
            try {
                Runnable r = ()->{ 
                        String name = OpmeeHandler.getInstance().getProbeDisplayName(probeName);
                        if (NmsUtil.getServerRole() == 2) {
                            name = "OpManager Central";
                        }
                        DistributedNocUtil.getInstance().sendErrMsgtoClient(MessageFormat.format(NmsUtil.GetString("webclient.enterprise.data.lost"), name));                    
                };
                Thread sendMessage = new Thread(r);
                sendMessage.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Delivers one data object straight to its listener, with no region queue, counters or
     * acknowledgements.
     */
    private class OnDemandListenerNotifier implements Runnable {
        private DataObject dataObject = null;

        public OnDemandListenerNotifier(DataObject dataObj) {
            this.dataObject = dataObj;
        }

        @Override
        public void run() {
            try {
                int notificationType = dataObject.getNotificationType();
                String notType = String.valueOf(notificationType);
                ModuleListener listener = (ModuleListener) listenerList
                        .get(notType);
                if (listener != null) {
                    listener.setRequest(dataObject);

                    // The removal comes after setRequest, so a delivery that throws leaves the
                    // ErrorNotifier scheduled.
                    ErrorNotifier en = (ErrorNotifier) errorNotifierList
                            .remove(notType);
                    if (en != null) {
                        // An entry exists only after a timed registration, which has already
                        // created deregisterScheduler.
                        deregisterScheduler.removeTask(en);
                    }
                } else {
                    OpManagerLogger.DISTERR
                            .fail(
                                    "Data lost since the DMS is invalid or no listener registered.",
                                    null);
                }
            } catch (Exception e) {
                OpManagerLogger.DISTERR.fail(
                        "Error occurs in processing the data in Listener Registration",
                        e);
            }
        }

    }

    /**
     * Fires once the timeout has passed: it sends the shared error object to the listener and
     * drops its own entry, and the listener stays registered.
     */
    private class ErrorNotifier implements Runnable {
        private int notification = 0;

        public ErrorNotifier(int notificationType) {
            this.notification = notificationType;
        }

        @Override
        public void run() {
            ModuleListener listener = (ModuleListener) listenerList
                    .get(String.valueOf(notification));
            if (listener != null) {
                listener.setRequest(deregData);
                errorNotifierList.remove(String.valueOf(notification));
            } else {
                OpManagerLogger.DISTERR.fail(
                        "Data lost since no listener registered.", null);
            }
        }
    }

}
