/*
 * Stand-in for the identity service's resource error (host program code, not rebuilt here).
 */
package com.zoho.resource;

public class ResourceException extends Exception {

    private static final long serialVersionUID = 1L;
}
