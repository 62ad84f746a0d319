/*
 * Stand-in for the host server's custom sort (host program code, not rebuilt here): a column's
 * global custom sort order in the host model; its configuration id is the column id.
 */
package com.adventnet.zoho.za.customsort.edit;

import standin.crmhost.HostModel;

public class ZACustomSortAPI {

    public static Long getConfigIdOfGlobal(Long colId) {
        return colId;
    }

    public static void updateZACSData(Long configId, String[] order) {
        for (HostModel.View v : HostModel.views.values()) {
            for (HostModel.Col c : v.cols) {
                if (c.id == configId) {
                    c.customSort = order.clone();
                }
            }
        }
    }
}
