/*
 * Stand-in for the host scheduler's task contract (host program code, not rebuilt here). The
 * scheduler creates the task class named in a schedule and passes it the schedule's parameters: the
 * id under the schedule's key (a Long), "ZUID" (a Long) and any additional parameters.
 */
package com.adventnet.zoho.db.framework.server.scheduler;

import java.util.Map;

public interface ZDBTask {

    void run(Map<String, Object> params) throws Exception;
}
