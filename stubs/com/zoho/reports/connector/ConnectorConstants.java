/*
 * Stand-in for the host server's connector constants (host program code, not rebuilt here). The CRM
 * connector reads none of them.
 */
package com.zoho.reports.connector;

public interface ConnectorConstants {
}
