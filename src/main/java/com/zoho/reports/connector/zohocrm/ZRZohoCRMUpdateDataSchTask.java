package com.zoho.reports.connector.zohocrm;

import java.util.Map;

/**
 * The import of a sync's data once its bulk jobs are done.
 */
public class ZRZohoCRMUpdateDataSchTask extends ZRZohoCRMSchTask
{
    String idKey(Map<String, Object> params)
    {
        return ZRZohoCRMConstants.UPDATE_SYNC_SCH_VAR_NAME;
    }

    void process(ZRZohoCRMConnector conn, Map<String, Object> params) throws Exception
    {
        // Mode 2 is set before the timeout check, which is given the same mode.
        conn.setMode(2);
        conn.checkAndThrowIfTimeout(2);
        conn.syncProcess();
    }
}
