/*
 * Stand-in for the host server's list of connector services (host program code, not rebuilt here):
 * each service's group, its name, and the plug-in class holding its common info.
 */
package com.zoho.reports.connector;

public enum ConnectorService {
    ZOHOCRM("crm", "ZohoCRM", "com.zoho.reports.connector.zohocrm.ZRZohoCRMCommonInfo"),
    CRM("crm", "CRM", "com.zoho.reports.connector.zohocrm.ZRZohoCRMCommonInfo");

    private final String group;
    private final String service;
    final String commonInfoClass;

    ConnectorService(String group, String service, String commonInfoClass) {
        this.group = group;
        this.service = service;
        this.commonInfoClass = commonInfoClass;
    }

    public String getGroup() {
        return group;
    }

    public String getService() {
        return service;
    }
}
