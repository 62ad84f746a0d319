package com.zoho.reports.connector.zohocrm;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.framework.server.scheduler.ZDBTask;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A scheduled CRM run: the connector of the schedule's id, loaded for the schedule's ZUID with its
 * tokens, does the run. The run handles its own errors, so a failure is only logged and passed on.
 */
abstract class ZRZohoCRMSchTask implements ZDBTask
{
    private static final Logger LOGGER = Logger.getLogger(ZRZohoCRMSchTask.class.getName());

    public void run(Map<String, Object> params) throws Exception
    {
        // The key depends on the subclass and, for sync, on the params. A missing id reaches the
        // connector as null.
        Long id = (Long) params.get(idKey(params));
        try
        {
            process(new ZRZohoCRMConnector(id, new ZDBRequest((Long) params.get("ZUID")), true), params);
        }
        catch (Exception ex)
        {
            // The connector handles its own errors; this only records which task and connector
            // failed.
            LOGGER.log(Level.SEVERE, getClass().getSimpleName() + " failed for connector " + id, ex);
            // Rethrown so the scheduler still sees the failure.
            throw ex;
        }
    }

    abstract String idKey(Map<String, Object> params);

    abstract void process(ZRZohoCRMConnector conn, Map<String, Object> params) throws Exception;
}
