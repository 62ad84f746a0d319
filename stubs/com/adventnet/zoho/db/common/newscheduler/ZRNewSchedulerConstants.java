/*
 * Stand-in for the host scheduler's constants (host program code, not rebuilt here).
 */
package com.adventnet.zoho.db.common.newscheduler;

public interface ZRNewSchedulerConstants {

    String ZR_TASK_CONNECTOR_THREADPOOL_NAME = "ZRConnectorThreadPool";
}
