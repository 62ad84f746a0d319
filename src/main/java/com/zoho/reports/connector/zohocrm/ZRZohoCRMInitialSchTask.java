package com.zoho.reports.connector.zohocrm;

import java.util.Map;

/**
 * The initial import, and under the new-module schedule (ISNEWMODSCH "true") the import of newly
 * selected modules.
 */
public class ZRZohoCRMInitialSchTask extends ZRZohoCRMSchTask
{
    String idKey(Map<String, Object> params)
    {
        return ZRZohoCRMConstants.INITIAL_SCH_VAR_NAME;
    }

    void process(ZRZohoCRMConnector conn, Map<String, Object> params) throws Exception
    {
        // Only the exact string "true" selects the new-module schedule; a Boolean or "TRUE" does
        // not.
        boolean isNewModSch = "true".equals(params.get("ISNEWMODSCH"));
        conn.setMode(1);
        conn.checkAndThrowIfTimeout(isNewModSch ? ZRZohoCRMConstants.NEW_MOD_MODE : 1);
        conn.initialProcess(!isNewModSch);
    }
}
