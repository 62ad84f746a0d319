/*
 * Stand-in for the host server's formula columns (host program code, not rebuilt here): sets the
 * formula of an existing column in the host model; formulas are stored, not evaluated.
 */
package com.adventnet.zoho.db.metadata.formula;

import com.adventnet.zoho.db.common.ZDBRequest;

import standin.crmhost.HostModel;

public class ZDBCustomFormula {

    public static void addDerivedField(long objId, String colName, String formula, Long colId, ZDBRequest req, Object unused) {
        for (HostModel.Col c : HostModel.view(objId).cols) {
            if (c.id == colId) {
                c.formula = formula;
            }
        }
    }
}
