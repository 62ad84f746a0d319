/*
 * Stand-in for the identity service's IAMException (host program code, not rebuilt here): an
 * error with its code.
 */
package com.adventnet.iam;

public class IAMException extends Exception {

    private static final long serialVersionUID = 1L;

    public enum IAMErrorCode {
        O113, O116, TFA105;

        public String getErrorCode() {
            return name();
        }
    }

    private final IAMErrorCode code;
    private final String description;

    public IAMException(IAMErrorCode code, String description) {
        super(code + ": " + description);
        this.code = code;
        this.description = description;
    }

    public IAMErrorCode getErrorCodeObj() {
        return code;
    }

    public String getErrorDescription() {
        return description;
    }
}
