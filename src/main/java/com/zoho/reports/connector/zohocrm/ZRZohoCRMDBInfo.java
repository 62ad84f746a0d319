package com.zoho.reports.connector.zohocrm;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.util.EARUtil;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.reports.connector.ConnectorDBInfo;

import java.util.List;

/**
 * A CRM connector as stored: the host's connector details plus the CRM row written by
 * ZDBInsCRMDBInfo (org id, encrypted refresh token, instance URL) and, per module, the CRM row
 * written by ZDBInsCRMModInfo, which fills slots 5 (bulk job id), 6 (CRM module id) and 7 (instant
 * sync id) of the module details.
 */
public class ZRZohoCRMDBInfo extends ConnectorDBInfo
{
    private Long orgId;
    private String refreshToken;
    private String instanceURL;

    /**
     * Loads the host's connector details first, then the CRM row of the same connector id.
     */
    public ZRZohoCRMDBInfo(long connDBInfoId, ZDBRequest req) throws Exception
    {
        super(connDBInfoId, req);
        // Takes the first row only; a connector with no CRM row throws IndexOutOfBoundsException
        // here.
        Object[] row = SQLQueryAPI.executeQuery("ZDBGetCRMDBInfo", new Object[][]{{"CONNDBINFOID", connDBInfoId}}).get(0);
        orgId = (Long) row[1];
        // Every writer stores the refresh token encrypted.
        refreshToken = EARUtil.decrypt((String) row[2]);
        instanceURL = (String) row[3];
    }

    @Override
    public void loadModDetails() throws Exception
    {
        super.loadModDetails();
        // Read once and matched against every running module below.
        List<Object[]> rows = SQLQueryAPI.executeQuery("ZDBGetCRMModInfo", new Object[][]{{"CONNDBINFOID", connectorDBInfoId}});
        for (Object[] modDets : getRunningModsMap().values())
        {
            for (Object[] row : rows)
            {
                // Rows match modules on module info id (slot 0). A module with no row keeps slots
                // 5-7 as super.loadModDetails left them; with several rows, the last one wins.
                if (row[0].equals(modDets[0]))
                {
                    // The job id is written as a string by ZDBUpdateCRMModInfo and read as a Long.
                    modDets[ZRZohoCRMConstants.CONN_MOD_CRM_DFSID] = Long.valueOf(String.valueOf(row[1]));
                    modDets[ZRZohoCRMConstants.CONN_MOD_CRM_MODID] = row[2];
                    modDets[ZRZohoCRMConstants.CONN_MOD_CRM_INSTANTSYNCID] = row[3];
                }
            }
        }
    }

    public Long getZCRMOrgId()
    {
        return orgId;
    }

    public String getRefreshToken()
    {
        return refreshToken;
    }

    public String getInstanceURL()
    {
        return instanceURL;
    }
}
