/*
 * Stand-in for the host server's integration actions (host program code, not rebuilt here). The
 * plan upgrade for a top-edition CRM org is a billing action: this host only records the request in
 * the host model and grants nothing.
 */
package com.adventnet.zoho.db.integ;

import com.adventnet.zoho.db.common.ZDBRequest;

import standin.crmhost.HostModel;

public class IntegrationAPIAction {

    public static void initiateCRMUltimate(ZDBRequest req, boolean isUltimate) {
        HostModel.events.add("plan upgrade requested for CRM ultimate by " + req.getZUID() + " (" + isUltimate + "), not granted");
    }
}
