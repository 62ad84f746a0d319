/*
 * Stand-in for the host server's SQL adapter (host program code, not rebuilt here): the data source
 * and the transaction option a statement runs with.
 */
package com.zoho.reports.integ;

import com.zoho.bi.serverframework.db.query.txn.TransactionOption;

public class RptSQLAdapter {

    private final String dataSource;
    private TransactionOption txnOption;

    public RptSQLAdapter(String dataSource) {
        this.dataSource = dataSource;
    }

    public RptSQLAdapter txnOpt(TransactionOption option) {
        txnOption = option;
        return this;
    }

    @Override
    public String toString() {
        return "adapter " + dataSource + " " + txnOption;
    }
}
