package com.zoho.reports.connector.zohocrm;

/**
 * Error codes of the CRM connector, raised as ZDBException codes.
 */
public interface ZRZohoCRMErrorCodes {

    /**
     * Codes run consecutively from 7401. The numeric value is what a ZDBException carries, so
     * existing values must not change.
     */
    int CRM_CONNECTION_FAILED = 7401;
    int INVALID_CRM_INITIATE_RESPONSE = 7402;
    int CRM_EDIT_SETTINGS_SAVE_FAILED = 7403;
    int CRM_ADDON_EXPIRED = 7404;
    int CRM_USER_NOT_ACTIVE = 7405;
    int CRM_SYNC_ADDITIONAL_INFO = 7406;
    int CRM_NEW_MODULE_ADDITIONAL_INFO = 7407;
    int EMPTY_CSV_ZIP = 7408;
    int CRM_SYNC_NOT_NOTIFIED = 7409;
}
