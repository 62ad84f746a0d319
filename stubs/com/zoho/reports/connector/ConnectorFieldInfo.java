/*
 * Stand-in for the host server's description of one connector field (host program code, not rebuilt
 * here): its API name, display name (the column name) and column type; type -2 marks a field whose
 * column is not made yet.
 */
package com.zoho.reports.connector;

public class ConnectorFieldInfo {

    final String apiName;
    final String displayName;
    long type;

    public ConnectorFieldInfo(String apiName, String displayName, long type) {
        this.apiName = apiName;
        this.displayName = displayName;
        this.type = type;
    }

    public void setZRColumnType(long type) {
        this.type = type;
    }

    public String getZRDisplayName() {
        return displayName;
    }
}
