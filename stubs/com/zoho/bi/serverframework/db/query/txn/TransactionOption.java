/*
 * Stand-in for the host server's transaction options (host program code, not rebuilt here).
 */
package com.zoho.bi.serverframework.db.query.txn;

public enum TransactionOption {
    NEW_TXN_SUSPEND_IFEXISTING
}
