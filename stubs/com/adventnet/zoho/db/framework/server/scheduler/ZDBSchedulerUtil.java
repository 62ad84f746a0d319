/*
 * Stand-in for the host scheduler (host program code, not rebuilt here): schedules in the host model,
 * keyed by (task name, id). Frequency "none" removes the schedule; HostModel.runDueSchedules runs the
 * due ones.
 */
package com.adventnet.zoho.db.framework.server.scheduler;

import java.util.HashMap;
import java.util.Map;

import standin.crmhost.HostModel;

public class ZDBSchedulerUtil {

    public static void updateScheduleWithAddtnlParams(String id, String idClass, String freq, String[] details, boolean isActive, Object unused1,
            HashMap<String, String[]> addtnlParams, boolean unused2, Object unused3, String threadPool) throws Exception {
        HostModel.Schedule s = updateSchedule(id, idClass, freq, details, isActive, null, null, null, false, threadPool);
        for (Map.Entry<String, String[]> p : s == null ? new HashMap<String, String[]>().entrySet() : addtnlParams.entrySet()) {
            String[] val = p.getValue();
            s.params.put(p.getKey(), val[1].equals("java.lang.Long") ? Long.valueOf(val[0]) : val[0]);
        }
    }

    public static HostModel.Schedule updateSchedule(String id, String idClass, String freq, String[] details, boolean isActive, Object unused1,
            Long zuid, Object unused2, boolean unused3, String threadPool) throws Exception {
        if (freq.equals("none")) {
            HostModel.schedules.remove(details[0] + ":" + id);
            return null;
        }
        HostModel.Schedule s = HostModel.putSchedule(details, id, freq, isActive, System.currentTimeMillis());
        if (zuid != null) {
            s.params.put("ZUID", zuid);
        }
        return s;
    }
}
