/*
 * Acts as a poll protocol provider in which each polled-data name selects a self-monitoring task.
 * The tasks are storing round-trip and file read/write measurements, raising an event and optional
 * mail for unprocessed files, or raising a processing-slowness event per probe. collectData hands
 * each PolledData to performAction in order.
 */
package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.poll.CollectedInfo;
import com.adventnet.nms.poll.PolledData;
import com.adventnet.nms.poll.ProtocolProvider;
import com.adventnet.nms.poll.StoreData;
import com.me.opmanager.itomee.OpmeeHandler;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class EESelfMonitoringProvider implements ProtocolProvider{

    @Override
    public void collectData(Vector pdatas) {

	    // One try wraps the whole loop, so an exception from any PolledData skips the rest of the
	    // batch and is only printed.
	    try {
	        //Get the Enumerator
	        Enumeration<PolledData> enu = pdatas.elements();
	        
	        while(enu.hasMoreElements()) {

	        	PolledData pd = enu.nextElement();
	        	performAction(pd);
	        }
	    }
	    catch(Exception ex){
	    	ex.printStackTrace();
	    }	
	}


    public void performAction(PolledData pd) {

        String name = pd.getName();
        CollectedInfo colInfo;
        // Declared outside the instance loop and never reset, so an instance name matching no case
        // stores the previous instance's value, or 0 when it is the first.
        double value = 0;
        HashMap<String, String> unprocessedFiles;
        boolean sendMail;
        String totalCount;
        
        switch (name) {
            case "eeBasicMonitor":
                List<String> instanceArray = EESelfMonitoringUtil.getInstance().getInstanceList();
                for(String instance : instanceArray) {

                	colInfo = new CollectedInfo();
                	colInfo.setAgent(pd.getAgent());
                	colInfo.setTime(System.currentTimeMillis());
                	switch(instance){
                		case "ROUND_TRIP_TIME":
                			value = EESelfMonitoringUtil.getInstance().getCentralResponseTime();
                			break;
                		case "FILE_READ":
                			value = EESelfMonitoringUtil.getInstance().getFileReadSpeed();
                			break;
                		case "FILE_WRITE":
                			value = EESelfMonitoringUtil.getInstance().getFileWriteSpeed();
                			break;
                	}
                	colInfo.setValue(pd, value, instance);

                	// Each instance gets its own CollectedInfo stamped with the current time and
                	// stored through the StoreData constructor.
                	new StoreData(colInfo);
                }
                break;
            case "eeUnProcessedFolderMonitor":
                unprocessedFiles = EESelfMonitoringUtil.getInstance().getUnprocessedFileList();
                // Removing the count entry leaves only file entries for the mail; totalCount is
                // null if the map has no such key.
                totalCount = unprocessedFiles.remove("totalFilesCount");
                // send alarm for unprocessed files if needed
                sendMail = EESelfMonitoringUtil.getInstance().createUnProcessedFolderEvent(totalCount);
                if (sendMail) {
                    EESelfMonitoringUtil.getInstance().sendMail(unprocessedFiles, totalCount);
                }
                break;
            case "EE last data processing monitor":
                Vector probeList = OpmeeHandler.getInstance().getAllProbeNames();
                for (int index = 0; index < probeList.size(); index++) {
                    EESelfMonitoringUtil.getInstance().createProcessingSlownessEvent((String) probeList.get(index));
                }
                break;
            default:
                // Unknown names are logged and otherwise ignored.
                OpManagerLogger.DISTOUT.log("Unwanted PD = " + name + ", Unable to Process.", 3);
                break;
        }
    }
}
