/*
 * Loads the CRM connector's default module and field catalog into a static map when the class is
 * first used, then merges that catalog with the live module and field lists fetched from the CRM
 * to build the selection JSON for the setup screens. The static block runs in a fixed order: it
 * compiles the two templates, freezes the data type map, then calls initialize(), so MODULEDETAILS
 * is filled before any static method can read it. getModuleAndFieldsDetsForUI nests the output of
 * getModuleAndFieldsDets, and reArrangeStages feeds the Stage picklist into a custom sort and a
 * formula. The rest wraps OAuth URL building and token exchange, organisation lookups, bulk fetch
 * start and download, and single-row writes through named SQL updates.
 */
package com.zoho.reports.connector.zohocrm;

import com.adventnet.zoho.db.common.ZDBException;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.dfs.DFSUtil;
import com.adventnet.zoho.db.integ.IntegrationAPIAction;
import com.adventnet.zoho.db.metadata.ViewConfig;
import com.adventnet.zoho.db.metadata.ZDBCacheAPI;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.adventnet.zoho.db.metadata.formula.ZDBCustomFormula;
import com.adventnet.zoho.db.util.EARUtil;
import com.adventnet.zoho.db.util.ZDBUtil;
import com.adventnet.zoho.za.ZAErrorCodes;
import com.adventnet.zoho.za.customsort.edit.ZACustomSortAPI;
import com.zoho.bi.serverframework.db.query.SQLQueryAPI;
import com.zoho.bi.serverframework.db.query.TemplateAPI;
import com.zoho.bi.serverframework.db.query.txn.TransactionOption;
import com.zoho.bi.serverframework.db.query.txn.TransactionUtil;
import com.zoho.reports.connector.ConnectorCommonInfo;
import com.zoho.reports.connector.ConnectorService;
import com.zoho.reports.connector.ConnectorUtil;
import com.zoho.reports.connector.JSONDefaultLoader;
import com.zoho.reports.connector.TargetURL;
import com.zoho.reports.connector.ZRConnectionUtil;
import com.zoho.reports.integ.RptSQLAdapter;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.csv.CSVPrinter;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the two constant interfaces so names such as NUMBER, URL and PLAINTEXT used in the
 * data type map resolve without qualification.
 */
public class ZRZohoCRMUtil implements ZRZohoCRMConstants, ZDBMetaDataConstants
{
	
    private static final Logger LOGGER = Logger.getLogger(ZRZohoCRMUtil.class.getName());
	/**
	 * Module id mapped to a fixed-layout array: 0 id, 1 display name, 2 edition, 3 fetchFields
	 * flag text, 4 parent module, 5 isSubMod, 6 primary key display names, 7 default field
	 * JSONArray, 8 module JSON; readers below index into it by these positions.
	 */
	public static final Map<String, Object[]> MODULEDETAILS = new HashMap<>();
	/**
	 * CRM field data type name mapped to a column type constant; the static block replaces it with
	 * an unmodifiable map, so a put after class init throws UnsupportedOperationException.
	 */
	public static Map<String, Long> crm_datatype_mapping = new HashMap<>();
	
	/**
	 * Compiled assignment that sets a column to a value only on rows whose entity column equals a
	 * given value, and to NULL otherwise; the IF() form suits MySQL, while the CASE form below is
	 * accepted by MySQL and PostgreSQL.
	 */
	public static final Object[] ENTITY_UPDATE_FORMAT;
	public static final Object[] ENTITY_UPDATE_FORMAT_BOTH_MYSQL_PGSQL;
	/**
	 * Client credentials read only by getAccessTokenForExternalOAuth; they start empty and nothing
	 * in this class assigns them, so that request sends whatever they hold at call time.
	 */
	public static String op_CLIENTID = "";
	public static String op_CLIENTSECRET = "";
	static{
		ENTITY_UPDATE_FORMAT = parse("${COL_TO_BE_UPDATED:STRING}=if(${ENTITY_COL_NAME:STRING}='${ENTITY_VAL:STRING}',${VAL_TO_BE_UPDATED:STRING},NULL)");
				
		ENTITY_UPDATE_FORMAT_BOTH_MYSQL_PGSQL = parse("${COL_TO_BE_UPDATED:STRING}=(case when ${ENTITY_COL_NAME:STRING}='${ENTITY_VAL:STRING}' then ${VAL_TO_BE_UPDATED:STRING} else NULL end)");
		

		// Keys are lowercase and matched case-sensitively; all lookup kinds and bigint map to
		// NUMBER, picklist to plain text and multiselectpicklist to multi-line.
		Map<String, Long> CRM_DATA_TYPE_UNM_MAP = new HashMap<>();
		CRM_DATA_TYPE_UNM_MAP.put("ownerlookup",NUMBER);
		CRM_DATA_TYPE_UNM_MAP.put("lookup",NUMBER);
		CRM_DATA_TYPE_UNM_MAP.put("website",URL);
		CRM_DATA_TYPE_UNM_MAP.put("textarea",MULTI_LINE);
		CRM_DATA_TYPE_UNM_MAP.put("datetime",DATETYPE);
		CRM_DATA_TYPE_UNM_MAP.put("text",PLAINTEXT);
		CRM_DATA_TYPE_UNM_MAP.put("currency",CURRENCY);
		CRM_DATA_TYPE_UNM_MAP.put("bigint",NUMBER);
		CRM_DATA_TYPE_UNM_MAP.put("picklist",PLAINTEXT);
		CRM_DATA_TYPE_UNM_MAP.put("multiselectpicklist",MULTI_LINE);
		CRM_DATA_TYPE_UNM_MAP.put("boolean",BOOLEAN);
		CRM_DATA_TYPE_UNM_MAP.put("double",DECIMAL_NUMBER);
		CRM_DATA_TYPE_UNM_MAP.put("autonumber",PLAINTEXT);
		CRM_DATA_TYPE_UNM_MAP.put("phone",PLAINTEXT);
		CRM_DATA_TYPE_UNM_MAP.put("integer",NUMBER);
		CRM_DATA_TYPE_UNM_MAP.put("date",DATETYPE);
		CRM_DATA_TYPE_UNM_MAP.put("email",PLAINTEXT);
		CRM_DATA_TYPE_UNM_MAP.put("rrule",PLAINTEXT);
		CRM_DATA_TYPE_UNM_MAP.put("alarm",PLAINTEXT);
		CRM_DATA_TYPE_UNM_MAP.put("userlookup",NUMBER);
		CRM_DATA_TYPE_UNM_MAP.put("consent_lookup",NUMBER);
		crm_datatype_mapping = Collections.unmodifiableMap(CRM_DATA_TYPE_UNM_MAP);
		initialize();
	}

	/**
	 * Compiles ${NAME:TYPE} placeholders with TemplateAPI's SIMPLE_PATTERN; any failure is wrapped
	 * in a ZDBException with WRONG_QUERY_FORMAT that carries the template text.
	 */
	public static final Object[] parse(String format) {
		try {
		    return TemplateAPI.getCompiledInfo(format,TemplateAPI.SIMPLE_PATTERN);
			} catch (Exception e) {
					throw new ZDBException(ZAErrorCodes.WRONG_QUERY_FORMAT, null, e, new Object[]{format});
			}
	}
	/**
	 * Turns each configured module into a JSON object shaped like a CRM modules API entry and
	 * stores it in MODULEDETAILS. Any exception is logged at INFO and swallowed, so modules
	 * handled before a failure stay registered and later ones are missing.
	 */
	public static void initialize(){

		ConnectorCommonInfo crmCommonInfo = ZRZohoCRMCommonInfo.getInstance();
		String serviceName = ConnectorService.ZOHOCRM.getService();

		LinkedHashMap<String, JSONDefaultLoader.Module> modlist = crmCommonInfo.getModuleDetails(serviceName);
		LinkedHashMap<String, LinkedHashMap<String, JSONDefaultLoader.Field>> fldList = crmCommonInfo.getModVsFldDet(serviceName);
		try {

			 for(Map.Entry<String, JSONDefaultLoader.Module> entry : modlist.entrySet()) {
				 String modId = entry.getKey();
				 JSONDefaultLoader.Module element = entry.getValue();
				 String generatedType = element.getStringVal("edition");
				 String isSubMod = element.getStringVal("isSubMod");
				 String criteria = element.getStringVal("criteria");
				 String fetchFields = element.getStringVal("fetchFields");
				 String displayName = element.getStringVal("displayName");
				 String parentModule = element.getStringVal("parentModule");
				 String deleteModule = element.getStringVal("deleteNode");
			
				 String fetchPermanentDelRecs = element.getStringVal("includeArchived");
				 String deleteCol = element.getStringVal("pKColName");
				 String isDefault = element.getStringVal("isDefault");
				 String subMod = element.getStringVal("subModule");
				 String delWithBaseModData = element.getStringVal("deleteEvent");
				
				 // Every configured module needs a field map; a null here throws in the loop and
				 // the catch below ends registration at this module.
				 LinkedHashMap<String, JSONDefaultLoader.Field> fieldList = fldList.get(modId);
				 
				 JSONArray fieldArr = new JSONArray();
				 ArrayList<String> pkFieldList = new ArrayList<>();
				 for(Map.Entry<String, JSONDefaultLoader.Field> fieldEntry : fieldList.entrySet()) {
				
					 JSONDefaultLoader.Field nodeMap = fieldEntry.getValue();
					 String fieldId = fieldEntry.getKey();
					 String dispName = nodeMap.getStringVal("displayName");
					 String dataType = nodeMap.getStringVal("serviceDataType");
					 String addField = nodeMap.getStringVal("isSystemField");
					 boolean isPk	 = nodeMap.getBooleanVal("isPk", false);
					 String parentMod = nodeMap.getStringVal("parentTable");
					 // Primary keys are recorded by display name, not by API name.
					 if(isPk) {
						pkFieldList.add(dispName);
					 }
					 // Each configured field is marked default, selected and mandatory. addField
					 // is set whenever isSystemField has any value at all; getModuleAndFieldsDets
					 // uses it to append fields the CRM does not return.
					 JSONObject field = new JSONObject();
					 field.put("api_name", fieldId);
					 if(dispName != null){
						field.put("field_label", dispName);
					 }
					 field.put("isdefaultfield",true);
					 
					 if(dataType != null){
						field.put("data_type", dataType);
					 }
					 field.put("isSelected",true);
					 field.put("isMandatory",true);
					 
					 if(addField != null) {
							field.put("addField",true);
						}
					if(parentMod != null) {
						field.put("parentModule",parentMod);
					}
					 fieldArr.put(field);
				 }
				 
				 // A module with no field flagged isPk falls back to a single key named Id.
				 if(pkFieldList.isEmpty()) {
					pkFieldList.add("Id");
				 }
				 String[] pkIdsArr = pkFieldList.toArray(new String[pkFieldList.size()]);

				 JSONObject modJson = new JSONObject();
				 modJson.put("module_name",modId);
				 // Labels are set only when non-empty; downstream, a module without plural_label
				 // is shown under its module name.
				 if(displayName !=null && !displayName.equals("")){
					modJson.put("plural_label",displayName);
					modJson.put("singular_label",displayName);
				 }
				 // org.json put with a null value stores nothing, so config attributes that are
				 // null, such as isSubMod or subMod, are absent from modJson and the has() checks
				 // downstream see them as missing.
				 modJson.put("isSubMod", isSubMod);
				 if(criteria !=null && !criteria.equals("")){
					modJson.put("criteria",criteria);
				}
				modJson.put("parent_module_name", parentModule);
				modJson.put("api_name", modId);
				modJson.put("generated_type", generatedType);
				modJson.put("deleteModule",deleteModule);
				modJson.put("fetchPermanentDelRecs",fetchPermanentDelRecs);
				modJson.put("deleteCol",deleteCol);
				modJson.put("isDefault",isDefault);
				modJson.put("delWithBaseModData",delWithBaseModData);
				modJson.put("subMod",subMod);
			// && binds tighter than ||, so this reads (edition is sysdef) or (module is users);
			// exactly these modules are appended to the module list when the CRM does not report
			// them.
			if(generatedType != null && generatedType.equals("sysdef")|| modId.equals("users")) {
					modJson.put("id", -1L);
				}
			
				// modJson's fields and index 7 of the stored array are the same JSONArray object;
				// getModuleAndFieldsDets copies it through toString before changing it.
				modJson.put("fields",fieldArr);
				MODULEDETAILS.put(modId, new Object[]{modId,displayName,generatedType,fetchFields,parentModule,isSubMod,pkIdsArr,fieldArr,modJson});
			 }
			
		}catch(Exception e) {
			LOGGER.log(Level.INFO, "CRM intialize exception stack trace : {0}",e);
		}	
	}
	/**
	 * Returns the id of the first organisation, or null when the org array is empty; a response
	 * without an org key throws from getJSONArray.
	 */
	public static Long getOrgId(ZDBRequest req) throws Exception{
		String resp = ZRZohoCRMConnectionUtil.getOrgDetails(req);
		JSONObject orgDet = new JSONObject(resp);

		JSONArray orgs = orgDet.getJSONArray("org");
		return orgs.length()>0?orgs.getJSONObject(0).getLong("id"):null;
	}
	
	/**
	 * Each of these org lookups makes its own getOrgDetails call.
	 */
	public static String getTimeZone(ZDBRequest req) throws Exception{
		String resp = ZRZohoCRMConnectionUtil.getOrgDetails(req);
		JSONObject orgDet = new JSONObject(resp);
		JSONArray orgs = orgDet.getJSONArray("org");
		return orgs.length()>0?orgs.getJSONObject(0).getString("time_zone"):null;
	}
	
	public static String getOrgCurrency(ZDBRequest req) throws Exception{
		String resp = ZRZohoCRMConnectionUtil.getOrgDetails(req);
		JSONObject orgDet = new JSONObject(resp);
		JSONArray orgs = orgDet.getJSONArray("org");
		return orgs.length()>0?orgs.getJSONObject(0).getString("currency_locale"):null;
	}
	
	/**
	 * Fetches the live module list, fills each module with config attributes the CRM left out,
	 * keeps only modules that are configured, custom, or (with the subform setting on) linking,
	 * subform or picklisttracker, and attaches each kept module's filtered field list with
	 * selection flags.
	 */
	public static JSONObject getModuleAndFieldsDets(ZDBRequest req) throws Exception{
		// Edit mode is on only when ISEDIT is exactly "true"; edit mode reloads the connector so
		// earlier selections can be ticked again.
		boolean isEdit = req.getParam("ISEDIT") != null ? req.getParam("ISEDIT").equals("true") : false;
		HashMap<String,ArrayList<String>> selFields = null;
		if(isEdit){
			Long connDBInfoId = req.getRequiredLongParam("CONNDBINFOID");
			ZRZohoCRMConnector conn = new ZRZohoCRMConnector(connDBInfoId, req, true);
			// Module name mapped to selected field API names; it stays null outside edit mode, and
			// every later read sits behind an isEdit check.
			selFields = conn.dbInfo.getSelModFieldsMap();
		}
		
		String str = ZRZohoCRMConnectionUtil.getModules(req);
		JSONObject json = new JSONObject(str);
		JSONArray procArr = new JSONArray();
		JSONArray modArr = json.getJSONArray("modules");

		for(Map.Entry<String,Object[]> modDet : MODULEDETAILS.entrySet()) {
			String modId = modDet.getKey();
			Object[] dets = modDet.getValue();
			JSONObject modJson = (JSONObject)dets[8];
			LOGGER.log(Level.INFO, "getModuleAndFieldsDets: MODULEDETAILS {0} Dets - {1}", new Object[]{modId, modJson});
			boolean contains = false;
			for (int i = 0; i < modArr.length(); i++) {
				JSONObject mod = modArr.getJSONObject(i);
				String modName = mod.getString("api_name");
				if (modName.equals(modId)) {
					// Config keys are copied only when the live module lacks them, so CRM values
					// win; for example a live plural_label "Deals" is kept while a config
					// isDefault is added.
					Iterator<String> keys = modJson.keys();
					while(keys.hasNext()) {
						String key = keys.next();
						if(!mod.has(key)) {
							mod.put(key, modJson.get(key));
						}
					}
					contains = true;
					break;
				}
			}
			if(!contains) {
				// A configured module missing from the live list is appended only under the same
				// sysdef-or-users rule that gave it id -1; other missing ones are dropped.
				if((dets[2] != null && ((String)dets[2]).equals("sysdef")) || modId.equals("users")){
					modArr.put(modJson);
				}
				
			}
		}

		for(int i=0; i<modArr.length(); i++) {
	
			JSONObject mod = modArr.getJSONObject(i);
			String modName = mod.getString("api_name");	
			String genereatedType = mod.has("generated_type") ? mod.getString("generated_type") : "";
			// These four generated types count as custom; all others, including those missing
			// generated_type (read as ""), are standard.
			boolean isCustom = genereatedType.equals("custom") || genereatedType.equals("linking") || genereatedType.equals("subform") || genereatedType.equals("picklisttracker");
			mod.put("isCustom", isCustom);
			mod.put("isSelected", isEdit && selFields.containsKey(modName));
			// isDefault is kept as the text "true" or "false" in config, so it is compared as a
			// string; the same value also fills mandatory.
			boolean isDefault = mod.has("isDefault") ? mod.getString("isDefault").equals("true") : false;
			mod.put("isdefault", isDefault);
			mod.put("mandatory", isDefault);
			mod.put("name", modName);
			mod.put("displayLabel", mod.has("plural_label") ? mod.get("plural_label") : modName);
			// Per-user setting that lets linking, subform and picklisttracker modules through when
			// they are not configured.
			boolean isZCRMSubFrmLinkingEnabled = ZDBGlobalSettings.isNewImplmn(req.getZUID(), "newzohocrm.subfrmlinking.enabled");
			// A standard module the config does not list fails every test here and is left out of
			// the result along with its fields.
			if(MODULEDETAILS.containsKey(modName) || genereatedType.equals("custom") || (isZCRMSubFrmLinkingEnabled && (genereatedType.equals("linking") || genereatedType.equals("subform") || genereatedType.equals("picklisttracker")))) {
				
				JSONArray fieldArr = null;
			
				// A fetchFields value of "false" means use only the configured fields with no
				// field API call; the toString round trip keeps the cached array unchanged.
				if(MODULEDETAILS.containsKey(modName) && MODULEDETAILS.get(modName)[3] != null && MODULEDETAILS.get(modName)[3].equals("false")) {
					fieldArr = new JSONArray(((JSONArray)MODULEDETAILS.get(modName)[7]).toString());
				}
				else {
					String fieldDets = ZRZohoCRMConnectionUtil.getFields(req, modName);
					JSONObject modDets = new JSONObject(fieldDets);
					fieldArr = modDets.getJSONArray("fields");
					
					if(MODULEDETAILS.containsKey(modName)) {
						// Copied for the same reason: the flags set below must not change the
						// static catalog.
						JSONArray integDefDets = new JSONArray(((JSONArray)MODULEDETAILS.get(modName)[7]).toString());
						
						// Live fields that match a configured API name are flagged default and
						// mandatory; configured fields the CRM did not return are appended only
						// when addField is true.
						for(int k=0; k<integDefDets.length(); k++) {
							JSONObject field = integDefDets.getJSONObject(k);
							String fieldName = field.getString("api_name");
							boolean contains = false;
							for(int m=0; m<fieldArr.length(); m++) {
								JSONObject userField = fieldArr.getJSONObject(m);
								String userFieldAPIName = userField.getString("api_name");
								if(userFieldAPIName.equals(fieldName)) {
									userField.put("isdefaultfield", true);
									userField.put("isMandatory", "true");
									fieldArr.put(m, userField);
									contains = true;
									break;
								}
							}
							if(!contains) {
								field.put("isdefaultfield", true);
								field.put("isMandatory", "true");
								if(field.has("addField") && field.getBoolean("addField")) {
									fieldArr.put(field);
								}	
							  }
						  }
					  }
					// On custom modules Name, Owner, Modified_Time and Created_Time are forced to
					// default and mandatory, in addition to any configured fields.
					if(isCustom) {
						for(int m=0; m<fieldArr.length(); m++) {
							JSONObject userField = fieldArr.getJSONObject(m);
							String userFieldAPIName = userField.getString("api_name");
							if(userFieldAPIName.equals("Name") || userFieldAPIName.equals("Owner") || userFieldAPIName.equals("Modified_Time") 
									|| userFieldAPIName.equals("Created_Time") ) {
								userField.put("isdefaultfield", true);
								userField.put("isMandatory", "true");
								fieldArr.put(m, userField);
							}
						}
					} 
			}
				// Both skip lists are comma-separated and matched exactly without trimming, so
				// "Tag, Layout" skips Tag but not Layout, since the second entry keeps its leading
				// space.
				String skipFieldsList = ZDBGlobalSettings.get("newzohocrm.fields.skiplist");
				ArrayList<String> skipListArr = new ArrayList<String>();
				if(skipFieldsList != null && !skipFieldsList.equals("") ){
					skipListArr = new ArrayList<String>(Arrays.asList(skipFieldsList.split(",")));
				}

				String skipdataTypeList = ZDBGlobalSettings.get("newzohocrm.fields.skipdatatypelist");
				ArrayList<String> skipdataTypeListArr = new ArrayList<String>();
				if(skipdataTypeList != null && !skipdataTypeList.equals("") ){
					skipdataTypeListArr = new ArrayList<String>(Arrays.asList(skipdataTypeList.split(",")));
				}
				
				JSONArray finalFieldArr = new JSONArray();
				
				for(int j=0; j<fieldArr.length(); j++) {
					JSONObject field = fieldArr.getJSONObject(j);
					String apiName = field.getString("api_name");
					// A field without a label is shown as --NOFIELD.
					String dispName = field.has("field_label") ? field.getString("field_label") : "--NOFIELD";
					
					// The CRM's own field id moves to crmid (or the API name if absent) and id is
					// overwritten with the API name, so downstream selections key fields by API
					// name.
					field.put("crmid", field.has("id") ? field.get("id") : apiName);
					field.put("id",apiName);
					field.put("displayLabel", dispName);
					// A field is pre-selected only in edit mode and only if it was saved for this
					// module.
					field.put("isSelected", isEdit && selFields.containsKey(modName) ? selFields.get(modName).contains(apiName) : false);

					String dataType = field.has("data_type") ? field.getString("data_type")  : "";
					if(!skipListArr.contains(apiName) && !skipdataTypeListArr.contains(dataType)) {
					    finalFieldArr.put(field);
					}
				}
				
				mod.put("fields", finalFieldArr);
				procArr.put(mod);

			}
		}
		// Replaces the raw module list with only the kept, processed modules; other top-level keys
		// of the CRM response are returned unchanged.
		json.put("modules", procArr);
		return json;
	}

	/**
	 * Nests submodules under their parents: each module's comma-separated subMod names are looked
	 * up by API name, tagged with parentMods and attached as sub_modules, and modules with a
	 * non-empty isSubMod are then left out of the top level. For example, if Deals lists "A,B" and
	 * both carry isSubMod, the output has Deals with sub_modules [A, B] and no top-level A or B.
	 */
	public static JSONObject getModuleAndFieldsDetsForUI(ZDBRequest req) throws Exception {
		JSONObject modInfo = new JSONObject();
		JSONArray procArr = new JSONArray();
		JSONObject json = getModuleAndFieldsDets(req);
		JSONArray modArr = json.getJSONArray("modules");
		// LinkedHashMap keeps the CRM's module order for the output.
		LinkedHashMap<String, JSONObject> modMap = new LinkedHashMap<>();
		for(int i=0; i<modArr.length(); i++){
			JSONObject obj = modArr.getJSONObject(i);
			String apiName = obj.getString("api_name");
			modMap.put(apiName, obj);
		}

		for(Map.Entry<String, JSONObject> entry : modMap.entrySet()){
			JSONObject obj = entry.getValue();
			String apiName = entry.getKey();
			String subMods = obj.has("subMod") ? obj.getString("subMod") : null;
			String isSubMod = obj.has("isSubMod") ? obj.getString("isSubMod") : null;

			if(subMods != null && !subMods.equals("")){
				String[] subModList = subMods.split(",");
				JSONArray subModArr = new JSONArray();
				for(String subMod : subModList){
					// Every listed submodule must be present among the processed modules; an
					// absent one yields null here.
					JSONObject subModObj = modMap.get(subMod);
					subModObj.put("parentMods", apiName);
					subModArr.put(subModObj);
				}
				obj.put("sub_modules", subModArr);
			}

			if(isSubMod != null && !isSubMod.equals("")){
				continue;
			}

			procArr.put(obj);
		}
		modInfo.put("modules", procArr);
		return modInfo;
	}

	/**
	 * Collects the Stage picklist in order and groups its display values by lowercased forecast
	 * type into comma-joined text. For example, Qualification (Pipeline), Won (Closed Won) and Won
	 * Late (Closed Won) give stages [Qualification, Won, Won Late] and forecastInfo {pipeline:
	 * Qualification, closed won: Won,Won Late}. The custom sort is loaded before the formula is
	 * rewritten.
	 */
	public static void reArrangeStages(ZDBRequest req, long objId, JSONObject fieldDets) throws Exception{
		JSONArray fieldDetsJSON = fieldDets.getJSONArray("fields");
		HashMap<String, String> forecastInfo = new HashMap<>();
		ArrayList<String> stages = new ArrayList<>();
		for(int i=0; i<fieldDetsJSON.length(); i++){
			JSONObject field = fieldDetsJSON.getJSONObject(i);
			if(field.getString("api_name").equals("Stage")){
				JSONArray pickListVals = field.getJSONArray("pick_list_values");
				for(int j=0; j<pickListVals.length(); j++) {
					JSONObject stageInfo = pickListVals.getJSONObject(j);
					String forecastType = stageInfo.getString("forecast_type").toLowerCase();
					String displayValue = stageInfo.getString("display_value");
					String str = forecastInfo.containsKey(forecastType) ? forecastInfo.get(forecastType)+","+displayValue : displayValue;
					forecastInfo.put(forecastType, str);
					stages.add(displayValue);
				}
			}
		}

		ViewConfig vc = ZDBCacheAPI.getConfig(objId, req);
		loadStagesIntoCustomSort(req,vc,stages);
		changeFormula(objId, vc, req, forecastInfo);
	}
	/**
	 * Finds the column whose lowercased display name is "forecast type" and returns quietly if
	 * there is none; otherwise replaces every $closed won$ and $closed lost$ in the formula held
	 * at index 19 with the matching comma-joined stage list and saves it through addDerivedField
	 * using the column id at index 0. A placeholder whose forecast type has no stages stays in the
	 * formula.
	 */
	public static void changeFormula(long objId, ViewConfig vc, ZDBRequest req, HashMap<String, String> stage) throws Exception{
		Object[] det = (Object[])vc.allViewColLCaseDispNameMap.get("forecast type");
		if(det == null){
			return;
		}
		String formula = (String)det[19];
		if(stage.containsKey("closed won")){
			formula = formula.replace("$closed won$", stage.get("closed won"));
		}
		if(stage.containsKey("closed lost")){
			formula = formula.replace("$closed lost$", stage.get("closed lost"));
		}
		Long colId = (Long)det[0];
		// These attributes stay set on the request after the call returns.
		req.setAttribute("ISAGGREGATE", false);
		req.setAttribute("isIntegCopyReports", Boolean.TRUE);
		ZDBCustomFormula.addDerivedField(objId,(String)det[2] , formula, colId,  req,  null);

	}

	/**
	 * The view must have a column whose lowercased display name is "stage"; otherwise the map
	 * lookup is null and the cast and index throw. The picklist order becomes the global custom
	 * sort order for that column.
	 */
	public static void loadStagesIntoCustomSort(ZDBRequest req, ViewConfig vc, ArrayList<String> stages)  throws Exception{
		Long csId = ZACustomSortAPI.getConfigIdOfGlobal((Long)((Object[])vc.allViewColLCaseDispNameMap.get("stage"))[0]);
		String[] stagesStr= stages.toArray(new String[stages.size()]);
		ZACustomSortAPI.updateZACSData(csId,stagesStr);
	}
	
	/**
	 * Splits the selected modules into key 0 for standard and key 1 for custom, keeping their
	 * order and any duplicates; names missing from usrModInfo are ignored and an empty group has
	 * no key. For example [Leads, X, Cust1], with Cust1 custom and X unknown, gives {0: [Leads],
	 * 1: [Cust1]}. An entry without isCustom makes getBoolean throw.
	 */
	public static HashMap<Integer, ArrayList<String>> getCRMUserSelectedMod(ArrayList<String> selMod, HashMap<String, JSONObject> usrModInfo) throws Exception {
		HashMap<Integer, ArrayList<String>> hm = new HashMap<>();
		Iterator<String> itr = selMod.iterator();
		while (itr.hasNext()) {
			String mod = itr.next();
			boolean isCustom = usrModInfo.containsKey(mod) && usrModInfo.get(mod).getBoolean("isCustom");
			if ((usrModInfo.containsKey(mod)) && !isCustom) {
				ArrayList<String> stdList = hm.get(0) == null ? new ArrayList<>() : hm.get(0);
				stdList.add(mod);
				hm.put(0, stdList);
			} else if ((usrModInfo.containsKey(mod)) && isCustom) {
				ArrayList<String> custList = hm.get(1) == null ? new ArrayList<>() : hm.get(1);
				custList.add(mod);
				hm.put(1, custList);
			}
		}
		return hm;
	}
	

	/**
	 * Sends one row through the named update; the String overload below is identical apart from
	 * the dfsId type.
	 */
	public static void updateZCRMModConnInfo(long connModInfoId, long dfsId) throws Exception {
		List<Object[]> modCRMInfo = new ArrayList<>();
		modCRMInfo.add(new Object[] { connModInfoId, dfsId });
		SQLQueryAPI.executeUpdate("ZDBUpdateCRMModInfo", new Object[][] { { "MODINFO", modCRMInfo } }, null, true);
	}
	public static void updateZCRMModConnInfo(long connModInfoId, String dfsId) throws Exception 
	{
		List<Object[]> modCRMInfo = new ArrayList<>();
		modCRMInfo.add(new Object[] { connModInfoId, dfsId });
		SQLQueryAPI.executeUpdate("ZDBUpdateCRMModInfo", new Object[][] { { "MODINFO", modCRMInfo } }, null, true);
	}
	/**
	 * Same row, but passes the NEW_TXN_SUSPEND_IFEXISTING option through an RptSQLAdapter instead
	 * of the trailing flag.
	 */
	public static void updateZCRMModConnInfoInNewTxn(long connModInfoId, String dfsId) throws Exception 
	{
		List<Object[]> modCRMInfo = new ArrayList<>();
		modCRMInfo.add(new Object[] { connModInfoId, dfsId });
		SQLQueryAPI.executeUpdate("ZDBUpdateCRMModInfo", new Object[][] { { "MODINFO", modCRMInfo } }, new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
	}

	/**
	 * Starts a bulk fetch and returns the job id from the first data element's details when its
	 * status is success; any other status throws with the raw response, and an empty data array
	 * throws from getJSONObject(0).
	 */
	public static String intitateCRMSync(ZDBRequest req, JSONObject query) throws Exception {
		String data = ZRZohoCRMConnectionUtil.initiateCRMBulkFetch(req, query);
    LOGGER.log(Level.SEVERE, "Query:  {0}  Response: {1}", new Object[]{query,data});
		JSONObject dataJson = new JSONObject(data);
		JSONArray dataArr = dataJson.getJSONArray("data");
		JSONObject statusObj = dataArr.getJSONObject(0);		
		String status = statusObj.getString("status");
		if (status.equals("success")) {
			return statusObj.getJSONObject("details").getString("id");
		}
		throw new ZDBException(ZRZohoCRMErrorCodes.INVALID_CRM_INITIATE_RESPONSE, null, null, new Object[]{data});
	}
	
	
	public static Long getFetchInterval() {
		// A non-numeric setting makes parseLong throw NumberFormatException.
		return Long.parseLong(ZDBGlobalSettings.get("crm.sync.interval.time", "6000000"));
	}

	/**
	 * Callers build the rows; this only passes them as the MODINFO batch.
	 */
	public static void insertZCRMModConnInfo(List<Object[]> modCRMInfo) throws Exception {
		SQLQueryAPI.executeUpdate("ZDBInsCRMModInfo", new Object[][] { { "MODINFO", modCRMInfo } }, null);
	}

	/**
	 * The refresh token is encrypted before storage except on on-premise builds, where it is
	 * stored as received.
	 */
	public static void insertCRMConnDBInfo(long connDBInfoId, long orgId,String refreshToken, String instanceURL) throws Exception {
		List<Object[]> orgCRMInfo = new ArrayList<>();
		if(!ZDBUtil.IS_ONPREMISE_BUILD){
			refreshToken = EARUtil.encrypt(refreshToken);
		}
		orgCRMInfo.add(new Object[] { connDBInfoId, orgId,refreshToken,instanceURL});
		SQLQueryAPI.executeUpdate("ZDBInsCRMDBInfo", new Object[][] { { "CONNDBINFO", orgCRMInfo } }, null, true);
	}

	/**
	 * Returns the first element of the download details response as-is; an empty data array
	 * throws.
	 */
	public static JSONObject checkDownloadStatus(ZDBRequest req, Long id) throws Exception {
		String respStr = ZRZohoCRMConnectionUtil.getDownloadDets(req, id);
		JSONObject downloadStatusJSON = new JSONObject(respStr);
		JSONArray downloadJSONArr = downloadStatusJSON.getJSONArray("data");
		JSONObject dataJSON = downloadJSONArr.getJSONObject(0);
		return dataJSON;
	}
	/**
	 * On-premise builds refresh with the op_ client credentials and ignore clientId; other builds
	 * go through ConnectorUtil. Both read REFRESHTOKEN from the request, so it must be set first,
	 * and the result is left on the request as ACCESSTOKEN for later calls.
	 */
	public static void setAccessToken(ZDBRequest req, String clientId) throws Exception {
		String accessToken = "";
		if(ZDBUtil.IS_ONPREMISE_BUILD){
			accessToken = getAccessTokenForExternalOAuth(req);
		}else{
			accessToken = getAccessTokenFromRefreshToken(req, clientId);
		}
		 req.setAttribute("ACCESSTOKEN", accessToken);
	}

	/**
	 * Streams the job download into a DFS temp file with a zip extension under the view and
	 * database ids, and returns the new DFS id.
	 */
	public static Long getDataAndStoreInDFS(ZDBRequest req, Long id, Long objId, Long dbId, File modDir) throws Exception {
		InputStream in = ZRZohoCRMConnectionUtil.getDownloadFile(req, id);
		long dfsId = DFSUtil.writeTempFileForViewInNamespaceWithOrgIDEncryption(in, "zip", objId, dbId, req.getZUID());
		return dfsId;
	}

	/**
	 * When the CRM gives no stream, a CSV holding only an Id header is written instead, so callers
	 * always find a file to read.
	 */
	public static void storeDelFileInServer(String modName, File csvFile, ZDBRequest req, Long modLastFetchTime, boolean isPermanent) throws Exception {
		InputStream is = ZRZohoCRMConnectionUtil.getDeletedFile(req, modName, isPermanent);
		if(is==null){
			FileWriter writer = new FileWriter(csvFile);
			CSVPrinter printer = new CSVPrinter(writer);
			printer.print("Id");
			writer.close();
			return;
		}
		ZRConnectionUtil.storeDelFileInServer(is, csvFile, req);
	}

	
	/**
	 * Parameters are final because the anonymous callback captures them; the deletion runs in a
	 * new transaction whose timeout comes from a setting, 28800 by default.
	 */
	public static void deleteRecordsForLineItems(final File csvFile, final long dbId, final long objId, final String pkCol, final long deletedIdType, final ZDBRequest req, ArrayList<String> colNames, String tempColName, final int linesToIgnore) throws Exception
	{
		int delTransactionTimeOut = Integer.parseInt(ZDBGlobalSettings.get("crm.lineitem.transaction_timeout", "28800"));
		TransactionUtil.invokeInNewTransaction(new TransactionUtil.InvokeInsideTransaction()
				{

					public boolean executeCode(Object callBackData) throws Exception 
					{
						ConnectorUtil.deleteRecords(csvFile, dbId, objId, pkCol, deletedIdType, req, tempColName, linesToIgnore);
						return true;
					}

				}, null, delTransactionTimeOut);
	}


	/**
	 * The argument must already include the context path and no trailing slash, or the result
	 * contains a double slash.
	 */
	public static String getRedirectURL(String domainNameWithContext) throws Exception {
		return domainNameWithContext + "/connector/zohocrm/ZRZohoCRMRedirect.jsp";
	}
	
	public static String getZCRMServiceName() {		
		return ZDBGlobalSettings.get("zcrm.service_name");
		
	}
	
	/**
	 * A failed revoke is only logged; no exception reaches the caller.
	 */
	public static void revokeRefreshToken(ZDBRequest req) throws Exception{

		boolean isRevoked = ZRZohoCRMConnectionUtil.revokeRefreshToken(req);
		if(isRevoked) {
			LOGGER.log(Level.INFO, "Refresh Token deletion success");
		}
		else {
		
			LOGGER.log(Level.INFO, "Refresh Token deletion failure");
		}
	}

	
	
	/**
	 * Joins the scopes with commas and no trailing comma, so [A.ALL, B.ALL] becomes A.ALL,B.ALL.
	 * The URL ends with an empty client_id so the caller can append its own id.
	 */
	public static String getAuthURL(String redirectUrl) throws Exception {
		ZRZohoCRMUtil.getZCRMServiceName();
		String scopeStr = "";
        String[] scopeList = getAllScopesList();
        for (int i = 0; i < scopeList.length; i++) {
            if (i != scopeList.length - 1) {
                scopeStr = scopeStr + scopeList[i] + ",";
            } else {
                scopeStr = scopeStr + scopeList[i];
            }
        }
       
		return ZRZohoCRMConnectionUtil.getAccountsUrl()+"/oauth/v2/auth?response_type=code&state=auth&prompt=consent&access_type=offline&scope="+scopeStr+"&redirect_uri="+redirectUrl+"&client_id=";//No I18N
	}
	
	/**
	 * Exchanges an authorization code for tokens; redirect_uri is rebuilt from the request's
	 * server URL and context and must match the one used in getAuthURL. The body is parsed
	 * whatever the status code, which is only logged.
	 */
	public static JSONObject getAccessTokenInfo(String code, ZDBRequest req ,String clienid,String clientsecret) throws Exception {
		TargetURL url = new TargetURL(ZRZohoCRMConnectionUtil.getAccountsUrl() + "/oauth/v2/token", TargetURL.Method.POST);//No I18N
		url.addParam("grant_type" , "authorization_code",false, false, false);

		url.addParam("prompt" , "consent",false, false, false);

		url.addParam("client_id", clienid, true, false, false);//No I18N
	
		url.addParam("client_secret", clientsecret, true, false, false);//No I18N

		url.addParam("redirect_uri", getRedirectURL(req.getServerURL() + req.getReportsContextName()),false , false, false);//No I18N

		url.addParam("code", code, true, false, false);
		
		int respCode = url.execute(false);
		LOGGER.log(Level.INFO, "#snow: getAccessTokenInfoUrl - {0}, respCode - {1}", new Object[]{url, respCode});
		return new JSONObject(url.getResponseAsString());
	}
	
	/**
	 * On 200 an error of invalid_code throws, and a reply without access_token returns ""; any
	 * other status is logged and also returns "". Every exception is logged and rethrown.
	 */
	protected static String getAccessTokenForExternalOAuth(ZDBRequest req) throws Exception{
		LOGGER.log(Level.INFO, "#getAccessTokenForExternalOAuth invoked");
		String access_token = "";
		try{
			TargetURL url = new TargetURL(ZRZohoCRMConnectionUtil.getAccountsUrl() + "/oauth/v2/token", TargetURL.Method.POST);//No I18N
			url.addParam("client_id", op_CLIENTID, true, false, false);//No I18N
			url.addParam("client_secret", op_CLIENTSECRET, true, false, false);//No I18N
			url.addParam("grant_type" , "refresh_token",false, false, false);
			url.addParam("refresh_token", (String)req.getAttribute("REFRESHTOKEN"), true, false, false);

			int status = url.execute();
			if(status == 200){
				JSONObject resp = url.getResponseAsJSONObject();
				if(resp.has("error") && resp.getString("error").equals("invalid_code")){
					throw new Exception("Revoked Refresh Token Used");
				}else{
					access_token = resp.has("access_token") ? resp.getString("access_token") : "";
				}
			}else{
				LOGGER.log(Level.SEVERE, "#getAccessTokenForExternalOAuth-Failed to generate Token .\nStatus:{0}\nResponse:{1}", new Object[]{status,url.getResponseAsString()});
			}
			return access_token;
		}catch(Exception e){
			LOGGER.log(Level.SEVERE, "#getAccessTokenForExternalOAuth-Failed to generate Token",e);
			throw e;
		}
	}
	
	
	
	/**
	 * Scans the connector column map for a value equal to colName, case-sensitively and without
	 * stopping, so the last match wins; returns element 1 of that column's view details, or null.
	 */
	public static Object getZDBCRMColumnDet(String colName,ViewConfig vc) throws Exception{
		HashMap<Long,String> hm = vc.getConnColDetails();
		Long colId = null;
		for(Map.Entry<Long,String> entry : hm.entrySet()){
			if(entry.getValue().equals(colName)){
				colId=entry.getKey();
			}
		}
		if(colId != null){
			Object[] viewCol = vc.getViewColDetByColId(colId);
			return viewCol[1];
		}
		return null;
	}

	/**
	 * Returns element 1 of the first view column whose element 2 matches colName ignoring case, or
	 * null.
	 */
	public static Object getZDBColumnDet(String colName,ArrayList<Object[]>viewCols) throws Exception{
		for(int i=0,j=viewCols.size();i<j;i++){
			Object[] viewCol = viewCols.get(i);
			if(colName.equalsIgnoreCase((String)viewCol[2])){
				return viewCol[1];
			}
		}
		return null;
	}

	/**
	 * Same match as above, but returns the element at detIdx.
	 */
	public static Object getZDBColumnDet(String colName,ArrayList<Object[]>viewCols, int detIdx) throws Exception{
		for(int i=0,j=viewCols.size();i<j;i++){
			Object[] viewCol = viewCols.get(i);
			if(colName.equalsIgnoreCase((String)viewCol[2])){
				return viewCol[detIdx];
			}
		}
		return null;
	}

	/**
	 * Reads the first organisation's license and checks whether its plan, paid_type when paid and
	 * trial_type otherwise, is exactly "ultimate"; a missing org key gives false, while an empty
	 * org array throws from get(0).
	 */
	public static boolean checkIfCRMUltimate(ZDBRequest req) throws Exception{
		String resp = ZRZohoCRMConnectionUtil.getOrgDetails(req);
		LOGGER.log(Level.INFO, "CRM LicenseDets {0}",resp);
		JSONObject orgDets = new JSONObject(resp);
		JSONArray jsonArr = orgDets.has("org")?orgDets.getJSONArray("org"):null;
		if(jsonArr == null) return false;
		JSONObject orgInfo = jsonArr.get(0)!=null ? jsonArr.getJSONObject(0):null;
		if(orgInfo == null) return false;
		JSONObject licenseDets = orgInfo.getJSONObject("license_details");
		boolean isPaid = licenseDets.getBoolean("paid");
		String planName = isPaid?licenseDets.getString("paid_type"):licenseDets.getString("trial_type");
		return planName.equals("ultimate");
	}

	public static void upgradeIfCRMUltimate(ZDBRequest req) throws Exception{
		if(checkIfCRMUltimate(req)){
		    LOGGER.log(Level.INFO, "IS CRM ULTIMATE true");
		    IntegrationAPIAction.initiateCRMUltimate(req,true);
	    }
	}

	/**
	 * Passes the service name and the full scope list to ConnectorUtil to create a refresh token
	 * for the requesting user.
	 */
	public static String getRefreshTokenForUser(ZDBRequest req, String clientId) throws Exception{
        String scopeStr = getZCRMServiceName();
        String[] scopeList = getAllScopesList();
		String refreshToken = ConnectorUtil.generateInternalOAuthRefreshToken(req, clientId, scopeStr, scopeList, req.getZUID());
        return refreshToken;
	}

	/**
	 * Appends .ALL to each base scope, so X becomes X.ALL, then lets ConnectorUtil expand the list
	 * for the service.
	 */
	private static String[] getAllScopesList() throws Exception{
        String[] allScopeList = new String[ZRZohoCRMConstants.SCOPELIST.length];
        for (int i = 0; i < ZRZohoCRMConstants.SCOPELIST.length; i++) {
            allScopeList[i] = ZRZohoCRMConstants.SCOPELIST[i] + ".ALL";
        }
        return ConnectorUtil.getFullOAuthAPIScopes(allScopeList, getZCRMServiceName());
	}

	public static String getAccessTokenFromRefreshToken(ZDBRequest req, String clientId) throws Exception{
		// A missing REFRESHTOKEN attribute makes toString throw.
		String refreshToken = req.getAttribute("REFRESHTOKEN").toString();
		return ConnectorUtil.getUserOAuthToken(req, clientId, getZCRMServiceName(), refreshToken, req.getZUID());
    }

	/**
	 * Maps organisation id to [name, type, api_url], naming a nameless org Production; a response
	 * without organizations gives an empty map and a repeated id keeps the last entry.
	 */
	public static HashMap<String, Object[]> getUserOrgLists(ZDBRequest req) throws Exception{
		HashMap<String,Object[]> hm = new HashMap<>();
		String orgJsonStr = ZRZohoCRMConnectionUtil.getUserOrgListJSON(req);
		LOGGER.log(Level.INFO, "ORG LIST RESPONSE: {0}",orgJsonStr);
		JSONObject orgJSON = new JSONObject(orgJsonStr);
		JSONArray orgArr = orgJSON.has("organizations") ? orgJSON.getJSONArray("organizations"):null;
		if(orgArr != null){
			for (int i = 0; i < orgArr.length(); i++) {
				JSONObject orgInfo = orgArr.getJSONObject(i);
				String id = orgInfo.getString("id");

				String name = orgInfo.has("name") ? orgInfo.getString("name") : "Production";
				hm.put(id, new Object[] { name, orgInfo.getString("type"), orgInfo.getString("api_url") });
			}
		}
		return hm;
	}

	/**
	 * Encrypts on every build type, unlike insertCRMConnDBInfo, and writes under the
	 * NEW_TXN_SUSPEND_IFEXISTING option.
	 */
	public static void updateRefreshToken(long connDBInfoId, String refreshToken) throws Exception{
		refreshToken = EARUtil.encrypt(refreshToken);
		SQLQueryAPI.executeUpdate("ZDBUpdateRefreshTokenInDB", new Object[][]{{"CONNDBINFOID",connDBInfoId},{"REFRESHTOKEN",refreshToken}},new RptSQLAdapter(null).txnOpt(TransactionOption.NEW_TXN_SUSPEND_IFEXISTING));
	}

}
