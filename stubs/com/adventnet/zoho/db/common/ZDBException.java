/*
 * Stand-in for the host server's error type (host program code, not rebuilt here): an unchecked
 * error with a numeric code, message arguments and log arguments.
 */
package com.adventnet.zoho.db.common;

import java.util.Arrays;

public class ZDBException extends RuntimeException {

    private final int errorCode;

    public ZDBException(int errorCode) {
        this(errorCode, null, null, null);
    }

    public ZDBException(int errorCode, Object[] msgArgs, Throwable cause) {
        this(errorCode, msgArgs, cause, null);
    }

    public ZDBException(int errorCode, Object[] msgArgs, Throwable cause, Object[] logArgs) {
        super("Error " + errorCode + (msgArgs != null ? " " + Arrays.toString(msgArgs) : "") + (logArgs != null ? " log " + Arrays.deepToString(logArgs) : ""), cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
