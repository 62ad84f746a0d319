/*
 * Stand-in for the identity service's PartnerAccount (host program code, not rebuilt here): a
 * rebranding partner. This stand-in has none (PartnerAccountUtil answers null).
 */
package com.adventnet.iam;

public interface PartnerAccount {

    String getPartnerName();

    VO getConfigurations();

    long getPartnerID();
}
