/*
 * Stand-in for the host server's billing of connector add-ons (host program code, not rebuilt here).
 * The billing check stays in force: it answers unpaid, that is expired (status 2), and adds no
 * service for a paid plan.
 */
package com.zoho.reports.connector;

import com.adventnet.zoho.db.common.ZDBRequest;

public class ZRConnectorService {

    public static ZRConnectorService getConnectorService(ZDBRequest req, long zuid, String service) {
        return new ZRConnectorService();
    }

    public int getStatus() {
        return 2;
    }

    public void addServiceForPaidPlans() {
        throw new IllegalStateException("No paid plan: the connector service is not added");
    }
}
