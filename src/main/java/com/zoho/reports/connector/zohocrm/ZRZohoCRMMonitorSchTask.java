package com.zoho.reports.connector.zohocrm;

import java.util.Map;

/**
 * The import of new columns once their bulk jobs are done.
 */
public class ZRZohoCRMMonitorSchTask extends ZRZohoCRMSchTask
{
    String idKey(Map<String, Object> params)
    {
        return ZRZohoCRMConstants.NEW_COL_VAR_NAME;
    }

    void process(ZRZohoCRMConnector conn, Map<String, Object> params) throws Exception
    {
        // Mode 3 is set before the timeout check, which is given the same mode.
        conn.setMode(3);
        conn.checkAndThrowIfTimeout(3);
        conn.doNewColImportProcess();
    }
}
