/*
 * Stand-in for the host server's user-defined types (host program code, not rebuilt here): the same
 * type codes as the metadata constants.
 */
package com.adventnet.zoho.db.metadata;

public class ZDBUserDefinedTypeAPI implements ZDBMetaDataConstants {
}
