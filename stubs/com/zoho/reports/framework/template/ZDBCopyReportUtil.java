/*
 * Stand-in for the host server's copying of template views (host program code, not rebuilt here):
 * one copy of a template view per name, named as given, or "name (suffix)" with a suffix.
 */
package com.zoho.reports.framework.template;

import com.adventnet.zoho.db.common.ZDBRequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import standin.crmhost.HostModel;

public class ZDBCopyReportUtil {

    public static LinkedHashMap<String, Long> copyRepetitiveViewsForInteg(long templateId, long dbId, ZDBRequest req, long srcObjId, ArrayList<String> names, String suffix) {
        LinkedHashMap<String, Long> copies = new LinkedHashMap<>();
        for (String name : names) {
            copies.put(name, HostModel.copyView(HostModel.view(srcObjId), dbId, suffix.isEmpty() ? name : name + " (" + suffix + ")").id);
        }
        return copies;
    }
}
