package com.zoho.reports.connector.zohocrm;

import java.util.Map;

/**
 * The start of a sync, scheduled or (under the sync-now key) on demand.
 */
public class ZRZohoCRMSyncSchTask extends ZRZohoCRMSchTask
{
    String idKey(Map<String, Object> params)
    {
        // The sync-now key takes precedence. Its presence alone marks an on-demand run, whatever
        // its value.
        return params.containsKey(ZRZohoCRMConstants.SYNC_SCHNOW_VAR_NAME) ? ZRZohoCRMConstants.SYNC_SCHNOW_VAR_NAME : ZRZohoCRMConstants.SYNC_SCH_VAR_NAME;
    }

    void process(ZRZohoCRMConnector conn, Map<String, Object> params) throws Exception
    {
        conn.setMode(ZRZohoCRMConstants.SYNC_INITIATE_MODE);
        conn.initiateSyncProcess(params.containsKey(ZRZohoCRMConstants.SYNC_SCHNOW_VAR_NAME));
    }
}
