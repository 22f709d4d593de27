/*
 * Reports how many probes central knows, through a lazily created singleton.
 */
package com.me.opmanager.extranet.remote.services.noc;

import com.adventnet.nms.util.NmsUtil;
import com.me.opmanager.itomee.OpmeeHandler;

public class RegionalServerHandler {

    private static RegionalServerHandler serverHandler = null;

    public static synchronized RegionalServerHandler getInstance() {
        return serverHandler == null ? serverHandler = new RegionalServerHandler() : serverHandler;
    }

    /**
     * The probes that central knows; a probe counts none.
     */
    public int getRegionalServerCount() {
        // On central, this is the size of OpmeeHandler's probe-name collection, read fresh on each
        // call; a probe never queries it.
        return NmsUtil.isProbe ? 0 : OpmeeHandler.getInstance().getAllProbeNames().size();
    }
}
