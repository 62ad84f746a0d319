/*
 * Shared constants for the CRM connector: two configurable service names, scheduler variable
 * names, numeric mode and module-status codes, module API names, column data-type labels, and a
 * few read-only lookup maps and lists. Because this is an interface, every field is implicitly
 * public static final and is built once when the interface is first initialised. The maps and
 * lists are filled through anonymous-subclass initialiser blocks and then wrapped unmodifiable, so
 * any put or add on them throws UnsupportedOperationException.
 */
package com.zoho.reports.connector.zohocrm;

import com.zoho.sas.container.AppResources;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public interface ZRZohoCRMConstants {

    /**
     * Both service names are read from app resources at class-initialisation time, with the second
     * argument passed as the default, so a later property change is not seen until the class is
     * reloaded.
     */
    String ZOHO_CRM_ISC_SCOPE = AppResources.getProperty("zcrm.iscscope", "ZohoCRM");
    String ZOHO_CRM_SERVICE = AppResources.getProperty("zcrm.service_name", "ZohoCRM");
    String NEWZOHOCRM_DBNAME = "NewZohoCRM"; 
    String INITIAL_SCH_VAR_NAME = "ZCRMINITIALCONNDBID";
    String SYNC_SCH_VAR_NAME = "ZCRMSYNCCONNDBID";
    String SYNC_SCHNOW_VAR_NAME = "ZCRMSYNCNOWCONNDBID";
    String NEW_COL_VAR_NAME = "ZCRMNEWCOLCONNDBID"; 
    String NEW_MOD_VAR_NAME = "ZCRMNEWMODCONNDBID"; 
    String UPDATE_SYNC_SCH_VAR_NAME = "ZCRMSYNCUPDATECONNDBID"; 

    String CRM_INTEG_ENABLE_KEY = "zr.crm.integ.enable"; 
    String CRM_INTEG_NEWTBL_ENABLE_KEY = "zr.crm.integ.newtbl.enable"; 
    /**
     * These modes are plain ints with no enum behind them, so callers compare raw values and a new
     * mode must not reuse 4 or 5.
     */
    int NEW_MOD_MODE = 4;																					
    int SYNC_INITIATE_MODE = 5;																		

    int CONN_MOD_CRM_DFSID = 5;																	   
    int CONN_MOD_CRM_MODID = 6;																	   
    int CONN_MOD_CRM_INSTANTSYNCID = 7;																   

    /**
     * The status codes are not declared in numeric order: MOD_SYNC_STATUS (200) sits above
     * MOD_SYNC_INITIATED_STATUS (110), so any ordering or range check must go by the values, not
     * by position in this list.
     */
    int MOD_NOT_INITIATE_STATUS = 0;														
    int MOD_INITIATE_STATUS = 10;																		
    int MOD_INITIAL_NOTIFY = 50;
    int MOD_IMPORTED_STATUS = 100;																	
    int MOD_SYNC_STATUS = 200;																			
    int MOD_SYNC_INITIATED_STATUS = 110;																
    int MOD_SYNC_BULK_DATA_STATUS = 120;																
    int MOD_SYNC_NOTIFY_STATUS = 150;																	
    int MOD_NEW_COL_INITIATE = 210;																	
    int MOD_NEW_COL_NOTIFY = 250;																		
    int MOD_NEW_COL_SUCCESS = 300;																		
    int MOD_SUSPEND_STATUS = 400;																	
    int MOD_RESUME_STATUS = 500;																		

    /**
     * Date pattern with a four-digit year, then two-digit month and day, separated by hyphens.
     */
    String CRM_DATE_FORMAT = "yyyy-MM-dd";
    String CRM_DATETIME_FORMAT = "";
    String CRM_DATETIME_WITHMILLI_FORMAT = "yyyy-MM-dd HH:mm:ss.S";          
    /**
     * The separator has no regex metacharacters, so it matches literally even when passed to
     * String.split.
     */
    String CRM_DT_SPLIT_PATTERN = "--c--";

    String COPY_DB_PROCESS = "ZRCRM NOTIFICATION: CRM COPY DATABASE PROCESS";
    String INITIAL_IMPORT_PROCESS = "ZRCRM NOTIFICATION: INITIAL_IMPORT_PROCESS";				
    String INITIAL_QUEUE_PROCESS = "ZRCRM NOTIFICATION: INITIAL_QUEUE_PROCESS";					
    String SYNC_PROCESS = "ZRCRM NOTIFICATION: SYNC_PROCESS";									
    String NEWCOL_IMPORT_PROCESS = "ZRCRM NOTIFICATION: NEWCOL_IMPORT_PROCESS";				
    String NEWCOL_QUEUE_PROCESS = "ZRCRM NOTIFICATION: NEWCOL_QUEUE_PROCESS";						
    String NEWMODULE_IMPORT_PROCESS = "ZRCRM NOTIFICATION: NEWMODULE_IMPORT_PROCESS";	
    String CRM_NEWMODULE_SYNC_PROCESS = "ZRCRM NOTIFICATION: NEWMODULE_IMPORT_PROCESS";					

    String USERS_TXT = "users";

    /**
     * Several of these names appear again as literals in the maps below, so changing a constant
     * here does not update those maps.
     */
    String LEADS_TXT = "Leads";
    String ACCOUNTS_TXT = "Accounts";
    String CONTACTS_TXT = "Contacts";
    String POTENTIALS_TXT = "Deals";
    String TASKS_TXT = "Tasks";
    String EVENTS_TXT = "Events";
    String CALLS_TXT = "Calls";
    String CASES_TXT = "Cases";
    String SOLUTIONS_TXT = "Solutions";
    String VENDORS_TXT = "Vendors";
    String PRODUCTS_TXT = "Products";
    String POTSTAGEHISTORY_TXT = "DealHistory";
    String INVOICES_TXT = "Invoices";
    String PROD_INVOICE_REL_TXT = "Invoiced_Items";
    String QUOTES_TXT = "Quotes";
    String PROD_QUOTES_REL_TXT = "Quoted_Items";
    String SALESORDER_TXT = "Sales_Orders";
    String PROD_SALESORDER_REL_TXT = "Ordered_Items";
    String PURCHASEORDER_TXT = "Purchase_Orders";
    String PROD_PURCHASEORDER_REL_TXT = "Purchase_Items";
    String CAMPAIGN_TXT = "Campaigns";
    String PRICEBOOK_TXT = "Price_Books";
    String CUSTOMMODULE1_TXT = "CustomModule1";
    String CUSTOMMODULE2_TXT = "CustomModule2";
    String CUSTOMMODULE3_TXT = "CustomModule3";
    String CUSTOMMODULE4_TXT = "CustomModule4";
    String CUSTOMMODULE5_TXT = "CustomModule5";
    String CAMPAIGN_CONTACT_REL_TXT = "Campaign_Contacts_Members";
    String CAMPAIGN_LEAD_REL_TXT = "Campaign_Leads_Members";
    String CAMPAIGN_LEAD_REL_NAME_TXT = "Campaign Lead Member Status";				
    String CAMPAIGN_CNT_REL_NAME_TXT = "Campaign Contact Member Status";			

    String CRM_BULKFETCH_MODE = "BULKFETCH";
    String CRM_SYNC_MODE = "SYNC";
    String CRM_NEWCOL_MODE = "NEWCOL";

    /**
     * Maps each line-item module to its parent module, for example "Quoted_Items" to "Quotes".
     */
    Map<String, String> INVENTORY_REL_MODULES_MAP = Collections.unmodifiableMap(new HashMap<String, String>()    {       
	    {
		put("Invoiced_Items", "Invoices");
		put("Quoted_Items", "Quotes");
		put("Ordered_Items", "Sales_Orders");
		put("Purchase_Items", "Purchase_Orders");
	    }
	});

    /**
     * The exact inverse of INVENTORY_REL_MODULES_MAP; the two must be kept in step, or a round
     * trip through both maps stops returning the starting name.
     */
    Map<String, String> INVENTORY_INVERSE_REL_MODULES_MAP = Collections.unmodifiableMap(new HashMap<String, String>()    {       
	    {
		put("Invoices", "Invoiced_Items");
		put("Quotes", "Quoted_Items");
		put("Sales_Orders", "Ordered_Items");
		put("Purchase_Orders", "Purchase_Items");
	    }
	});

    /**
     * Keyed by the same four line-item names as INVENTORY_REL_MODULES_MAP, so a lookup with a
     * parent module name returns null.
     */
    Map<String, String> INVENTORY_REL_MODULES_DISPLAY_MAP = Collections.unmodifiableMap(new HashMap<String, String>()    {
	    {
		put("Invoiced_Items", "Invoice Line Items");
		put("Quoted_Items", "Quote Line Items");
		put("Ordered_Items", "Sales Order Line Items");
		put("Purchase_Items", "Purchase Order Line Items");
	    }
	});

    List<String> ACTIVITIES_MODULES = Collections.unmodifiableList(new LinkedList<String>()    {
	    {
		add("Tasks");
		add("Events");
		add("Calls");
	    }
	});

    /**
     * Holds four entries against the three in ACTIVITIES_MODULES, so the two lists cannot be
     * paired by index past the third element.
     */
    List<String> ACTIVITY_COLNAME_LIST = Collections.unmodifiableList(new LinkedList<String>()    {
	    {
		add("Tasks Involved");
		add("Events Involved");
		add("Calls Involved");
		add("Activities Involved");
	    }
	});

    String DT_BIGINT = "BIGINT";
    String DT_INTEGER = "INTEGER";
    String DT_BOOLEAN = "BOOLEAN";
    String DT_CURRENCY = "CURRENCY";
    String DT_DOUBLE = "DOUBLE";
    String DT_DATETIME = "DATETIME";
    String DT_DATE = "DATE";
    String DT_TEXTAREA = "TEXTAREA";
    String DT_TEXT = "TEXT";
    String DT_EMAIL = "EMAIL";
    String DT_WEBSITE = "WEBSITE";
    String DT_PHONE = "PHONE";
    String DT_PICK_LIST = "PICK LIST";
    String DT_FORMULA = "FORMULA";
    String DT_AUTONUMBER = "AUTONUMBER";
    String DT_LOOKUP = "LOOKUP";
    String DT_MULTISELECT_PICK_LIST = "MULTISELECT PICK LIST";
    /**
     * Three formula labels share their text with DT_ labels ("CURRENCY", "DATETIME", "BOOLEAN"),
     * so a bare string cannot tell which set it came from.
     */
    String FORMULA_STRING_TYPE = "STRING";
    String FORMULA_NUMBER_TYPE = "NUMBER";
    String FORMULA_CURRENCY_TYPE = "CURRENCY";
    String FORMULA_DATETIME_TYPE = "DATETIME";
    String FORMULA_BOOLEAN_TYPE = "BOOLEAN";

    String CRM_DBPROPS_FETCHINTERVAL_KEY = "CRM_FETCHINTERVAL";            

    int INITIAL_COUNT = 0;

    /**
     * Covers all six orderings of the three name parts. Orders with First Name before Last Name
     * map to 1, and the reverse orders map to 2. Keys use commas with no spaces, so "First Name,
     * Last Name, Salutation" returns null, and unboxing that into an int throws
     * NullPointerException.
     */
    Map<String, Integer> CRM_DISPLAY_FORMAT = Collections.unmodifiableMap(new HashMap<String, Integer>()    {
	    {
		put("First Name,Last Name,Salutation", 1);
		put("Salutation,First Name,Last Name", 1);
		put("First Name,Salutation,Last Name", 1);
		put("Last Name,First Name,Salutation", 2);
		put("Salutation,Last Name,First Name", 2);
		put("Last Name,Salutation,First Name", 2);
	    }
	});  

    int CONN_DB_ZCRM_ORGID = 11; 
    int CONN_DB_ZCRM_ISINSTANTSYNCENABLED = 12;	

    String INSTANT_SYNC_ENABLE_PROP = "zr.integ.crm.instant.sync.enable";

    int INSTANTSYNCDISABLED = 0;
    int INSTANTSYNCENABLED = 1;

    /**
     * Four consecutive indexes, 0 to 3, so any array or list read with them needs at least four
     * elements.
     */
    int CRM_MOD_SINGULAR_POS = 0;
    int CRM_MOD_PLURAL_POS = 1;
    int CRM_MOD_ID = 2;
    int CRM_MOD_TYPE = 3;

    List<String> STANDARD_MOD = Collections.unmodifiableList(new LinkedList<String>()    {
	    {
		add("Contacts");
		add("Deals");
		add("Accounts");
		add("Leads");
	    }  
	});

    /**
     * Unlike the wrapped lists, this is a plain array: the field itself is final, but its elements
     * can still be overwritten by any caller.
     */
    String[] SCOPELIST = 
    {
    "org",
    "settings.fields",
    "settings.modules",
    "modules",
    "bulk", 
    "users"
	};
}
