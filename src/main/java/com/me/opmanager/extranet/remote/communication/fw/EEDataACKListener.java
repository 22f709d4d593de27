/*
 * Exchanges acknowledgement status for transferred data between two server roles over the DATA_ACK
 * channel. The singleton's constructor registers this listener for DATA_ACK on the side matching
 * the server role. On role 2 (marked SPP) it then sends its pending data IDs. Role 1 answers in
 * setRequest with a status map for those IDs, and role 2's setRequest applies that map to its
 * status, audit and failure tables before pruning file-status rows. shutDown clears the singleton,
 * so getInstance builds and registers a new one.
 */
package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.adventnet.persistence.DataAccess;
import com.me.opmanager.extranet.remote.communication.fw.noc.SPPNOCHandler;
import com.me.opmanager.itomee.fw.EEFrameworkUtil;
import com.me.opmanager.itomee.fw.ack.EEACKHandler;
import com.me.opmanager.itomee.fw.ack.EEACKUtil;

import java.util.List;
import java.util.Map;
import java.util.Properties;

public class EEDataACKListener implements ModuleListener{

    private static EEDataACKListener ackListener=null;
    
    /**
     * Public flag set true once the constructor has finished registration and the pending-status
     * request, and set false again by shutDown.
     */
    public static boolean initialized = false;
    
    private EEDataACKListener() {
        // Registration runs first so the listener is in place before the pending-ID request goes
        // out, since the reply to that request arrives through setRequest.
        registerForResponse();
        if (NmsUtil.getServerRole() == 2) {
            getStatusForPendingData();
        }
        initialized = true;
        OpManagerLogger.DISTOUT.log("EE Data Acknowledgement Module initialized", 1);
    }
    
    /**
     * Synchronized so that concurrent first calls build and register only one instance. shutDown
     * clears ackListener, so the next call builds a fresh one.
     */
    public static synchronized EEDataACKListener getInstance() {
        if (ackListener == null){
            ackListener = new EEDataACKListener();
        }
        return ackListener;
    }

    private void registerForResponse() {
        try {
            // Role 2 listens through NOCServerCommAPI and role 1 through SPPNOCHandler; any other
            // role registers nowhere and receives no DATA_ACK messages.
            if (NmsUtil.getServerRole() == 2)//SPP Server
            {
                NOCServerCommAPI.getInstance().registerForNotification(DataTransferID.DATA_ACK, this);
            } else if (NmsUtil.getServerRole() == 1) {
                SPPNOCHandler.getInstance().registerForNotification(DataTransferID.DATA_ACK, this);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }


    
    @Override
    public Properties setRequest(DataObject dataObject) {
        try {
            if (NmsUtil.getServerRole() == 2) {//SPP Server
                // Role 2 receives a map from status code to data IDs. Codes 5 and 7 cache the IDs,
                // then move them out of EEDTStatus into EEDTAudit or EEDTFailures. Code 6 only
                // drops rows from EERFTStatus, and any other code is logged and skipped. For
                // example {5:[a], 6:[f]} caches a, moves it to EEDTAudit and deletes f from
                // EERFTStatus.
                Map<Integer, List> statusMap = (Map<Integer, List>) dataObject.getObjectData();
                for (Integer status : statusMap.keySet()) {
                    List<String> dataList = statusMap.get(status);
                    EEACKHandler.getInstance().dbOperation();
                    switch (status) {
                        case 5:
                            EEACKHandler.getInstance().addAllCache(EEACKUtil.getInstance().loadRequestMap(dataList, status));
                            EEACKHandler.getInstance().removeFromTable(dataList, "EEDTStatus");
                            EEACKHandler.getInstance().addToTable(dataList, "EEDTAudit");
                            break;
                        case 7:
                            EEACKHandler.getInstance().addAllCache(EEACKUtil.getInstance().loadRequestMap(dataList, status));
                            EEACKHandler.getInstance().removeFromTable(dataList, "EEDTStatus");
                            EEACKHandler.getInstance().addToTable(dataList, "EEDTFailures");
                            break;
                        case 6:
                            EEACKHandler.getInstance().removeFromTable(dataList, "EERFTStatus");
                            break;
                        default:
                            OpManagerLogger.EE_ERR_TRACKER.fail("Wrong status received from Central Server :: Status " + status + " :: datalist :: " + dataList, null);
                            break;
                    }

                }
                checkAndRemoveFileTableEntries();
            } else {
                String regionID = dataObject.getRegionID();
                List<String> dataIDs = (List<String>) dataObject.getObjectData();//data ID
                // Role 1 side: the statuses for the requested IDs are fetched once. Each ID is
                // then dropped from the requesting region's ACK map, with a missing map skipped,
                // and the status map is sent back to that region only.
                Map statusMap = EEACKUtil.getInstance().getStatusForDataIDs(dataIDs);

                for (String dataID : dataIDs) {
                    Map probeStatusMap = EEACKHandler.getInstance().getACKforProbe(regionID);
                    if (probeStatusMap != null) {
                        probeStatusMap.remove(dataID);
                    }
                }
                DataObject dObj = DataObjectUtil.getDataObject(statusMap);
                ITOMEEDataTransfer.getInstance().sendDataObj("UPDATE", dObj, DataTransferID.DATA_ACK, regionID, 1, null, "Pending ACK Data", "Acknowledgement");
            }
        } catch (Exception e) {
            OpManagerLogger.EE_ERR_TRACKER.fail("Exception while sending pending data from Central :: ", e);
            // On failure the caller gets an ACK response carrying the exception message; success
            // returns null.
            return EEFrameworkUtil.sendACKResponse(e.getMessage());
        }

        return null;
    }
    
    private void checkAndRemoveFileTableEntries() {
        try {
            Map data = EEACKUtil.getInstance().getPendingIDs();
            List fileIDs = (List) data.get("FILERFTID");
            OpManagerLogger.EE_ERR_TRACKER.log("EEACK :: Cleanup/delete from Database for the Files  :: " + fileIDs, 1);
            // 9: NOT IN comparator
            Criteria cr = new Criteria(new Column("EERFTStatus", "FILENAME"), fileIDs.toArray(), 9);
            // Deletes every EERFTStatus row whose FILENAME is not among the pending FILERFTID
            // values. A missing FILERFTID list throws, and the catch logs it, leaving the table
            // untouched.
            DataAccess.delete(cr);
        } catch (Exception e) {
            OpManagerLogger.EE_ERR_TRACKER.fail("EEACK :: Exception while deleting the Unwanted File entries :: ", e);
        }

    }
    
    @Override
    public int getModuleID() {
        return DataTransferID.DATA_ACK;
    }

    private void getStatusForPendingData() {
        try {
            if (NmsUtil.getServerRole() == 2) { // SPP
                Map data = EEACKUtil.getInstance().getPendingIDs();
                // The DATAID list goes out as the request; its answer returns as the status map
                // that setRequest handles on this role.
                List dataIDs = (List) data.get("DATAID");
                OpManagerLogger.DISTOUT.log("Pending Data for which status needs to be updated " + dataIDs, 1);
                DataObject dObj = DataObjectUtil.getDataObject(dataIDs);
                ITOMEEDataTransfer.getInstance().sendData(dObj, DataTransferID.DATA_ACK, 1, null, "Pending ACK Data", "Verification");
            }
        } catch (Exception e) {
            OpManagerLogger.EE_ERR_TRACKER.fail("EEACK :: Exception while sending the pending data IDs :: ", e);
        }
    }
    
    @Override
    public void shutDown() {
        // Only a probe deregisters from NOCServerCommAPI; the instance is cleared in every case,
        // so a later getInstance registers again.
        if (NmsUtil.isProbe) {
            NOCServerCommAPI.getInstance().deRegister(DataTransferID.DATA_ACK);
        }
        initialized = false;
        ackListener = null;
    }

}
