/*
 * Stand-in for the host server's transactions (host program code, not rebuilt here). The host model
 * has no transaction log, so a body runs directly: its changes stay, and its failure is passed on.
 */
package com.zoho.bi.serverframework.db.query.txn;

public class TransactionUtil {

    public interface InvokeInsideTransaction {
        boolean executeCode(Object callBackData) throws Exception;
    }

    public static boolean invokeInTransaction(InvokeInsideTransaction body, Object callBackData) throws Exception {
        return body.executeCode(callBackData);
    }

    public static boolean invokeInTransaction(InvokeInsideTransaction body, Object callBackData, int timeout) throws Exception {
        return body.executeCode(callBackData);
    }

    public static boolean invokeInTransaction(InvokeInsideTransaction body, int timeout) throws Exception {
        return body.executeCode(null);
    }

    public static boolean invokeInNewTransaction(InvokeInsideTransaction body, Object callBackData) throws Exception {
        return body.executeCode(callBackData);
    }

    public static boolean invokeInNewTransaction(InvokeInsideTransaction body, Object callBackData, int timeout) throws Exception {
        return body.executeCode(callBackData);
    }
}
