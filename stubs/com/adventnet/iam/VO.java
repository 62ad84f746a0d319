/*
 * Stand-in for the identity service's VO (host program code, not rebuilt here): a partner's
 * configuration values.
 */
package com.adventnet.iam;

public interface VO {

    String getProperty(String key);
}
