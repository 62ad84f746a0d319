package com.zoho.reports.connector.zohocrm;

import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.metadata.ZDBMetaDataConstants;
import com.zoho.reports.connector.ConnectorFieldInfo;
import com.zoho.reports.connector.ConnectorUtil;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.csv.CSVParser;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fields of one module's downloaded data: one field per CSV column, keyed by API name, with the
 * display name and column type the table uses. Built from the CSV header, the module's merged
 * details, the module API name and the org currency (positions 0-3 of colNameTypeMap).
 */
public class ZRZohoCRMModuleInfo
{
    private static final Logger LOGGER = Logger.getLogger(ZRZohoCRMModuleInfo.class.getName());

    public ArrayList<String> usrSelFields;
    public ArrayList<Object[]> lookupInfo = new ArrayList<>();
    private final long connDBInfoId;
    private final Object[] modDets;
    private final String[] header;
    private final JSONObject modJson;
    private final String module;
    private final String currencyLocale;
    private final LinkedHashMap<String, ConnectorFieldInfo> fields = new LinkedHashMap<>();
    /**
     * A LinkedHashMap, so iteration follows CSV column order, as fields does.
     */
    private final HashMap<String, Object[]> fieldsForColMod = new LinkedHashMap<>();
    private String label;

    /**
     * Keeps the lists, maps and module details by reference. fields and lookupInfo stay empty
     * until processSelectedFields runs.
     */
    public ZRZohoCRMModuleInfo(long connDBInfoId, ArrayList<String> selFieldList, Object[] modDets, HashMap<Integer, Object> colNameTypeMap, ZDBRequest req)
    {
        this.connDBInfoId = connDBInfoId;
        this.usrSelFields = selFieldList;
        this.modDets = modDets;
        this.header = (String[]) colNameTypeMap.get(0);
        this.modJson = (JSONObject) colNameTypeMap.get(1);
        this.module = (String) colNameTypeMap.get(2);
        this.currencyLocale = (String) colNameTypeMap.get(3);
    }

    /**
     * Makes a field for each CSV column. The Id column always shows as "Id"; a field the module
     * details do not describe keeps its API name as display name and is plain text. Owner and user
     * lookups point at users, other lookups at the module their details name.
     */
    public void processSelectedFields(int mode)
    {
        // Repeated calls append lookupInfo entries again, while fields and fieldsForColMod are
        // overwritten per key. A repeated api_name keeps its last description.
        HashMap<String, JSONObject> described = new HashMap<>();
        // modJson must hold a "fields" array; getJSONArray throws otherwise.
        JSONArray arr = modJson.getJSONArray("fields");
        for (int i = 0; i < arr.length(); i++)
        {
            described.put(arr.getJSONObject(i).getString("api_name"), arr.getJSONObject(i));
        }
        for (String apiName : header)
        {
            JSONObject field = described.get(apiName);
            String dataType = field != null ? field.optString("data_type", "") : "";
            // displayLabel wins over field_label; with neither, the API name is used.
            String dispName = apiName.equals("Id") || field == null ? apiName : field.optString("displayLabel", field.optString("field_label", apiName));
            Long type = ZRZohoCRMUtil.crm_datatype_mapping.get(dataType);
            // Unmapped data types, including the empty type of an undescribed field, become
            // PLAINTEXT.
            ConnectorFieldInfo cfi = new ConnectorFieldInfo(apiName, dispName, type != null ? type : ZDBMetaDataConstants.PLAINTEXT);
            fields.put(apiName, cfi);
            fieldsForColMod.put(apiName, new Object[]{cfi});
            JSONObject lookupMod = field != null && field.has("lookup") ? field.getJSONObject("lookup").optJSONObject("module") : null;
            String target = dataType.equals("ownerlookup") || dataType.equals("userlookup") ? "users" : lookupMod != null ? lookupMod.optString("api_name", null) : null;
            // API names holding a dot never add a lookup. Entries are {module, display name, API
            // name, target module, "Id"}.
            if (target != null && !apiName.contains("."))
            {
                lookupInfo.add(new Object[]{module, dispName, apiName, target, "Id"});
            }
        }
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    /** Rewrites the first line of every CSV file in the folder from API names to display names. */
    public void writeProperHeaderToFile(File dir) throws Exception
    {
        // Every file in dir is rewritten, whatever its name. dir must be a readable folder, since
        // listFiles returns null otherwise.
        for (File file : dir.listFiles())
        {
            String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            // The header is the text before the first '\n', which stays with the rest. For
            // "Id,Name\n1,A", the header is "Id,Name" and the rest "\n1,A". A file with no newline
            // is all header.
            int end = content.indexOf('\n') < 0 ? content.length() : content.indexOf('\n');
            String[] cols = new CSVParser(new StringReader(content.substring(0, end))).getLine();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; cols != null && i < cols.length; i++)
            {
                // Columns without a field keep their API name.
                String name = fields.containsKey(cols[i]) ? fields.get(cols[i]).getZRDisplayName() : cols[i];
                // Every name is quoted with inner quotes doubled: Say "Hi" becomes "Say ""Hi""".
                sb.append(i > 0 ? "," : "").append('"').append(name.replace("\"", "\"\"")).append('"');
            }
            // Writes in place; only the header changes, and the body bytes after it stay as read.
            Files.write(file.toPath(), (sb + content.substring(end)).getBytes(StandardCharsets.UTF_8));
        }
    }

    public void logModuleInfo()
    {
        LOGGER.log(Level.INFO, "CRM module {0} ({1}) of connector {2}: fields {3}, lookups {4}, currency {5}", new Object[]{module, label, connDBInfoId, fields.keySet(), lookupInfo.size(), currencyLocale});
    }

    public Long getObjId()
    {
        return (Long) modDets[2];
    }

    public Long getModuleInfoId()
    {
        return (Long) modDets[0];
    }

    /**
     * Unboxes slot 1, so a null status throws NullPointerException.
     */
    public int getModuleStatus()
    {
        return (int) modDets[1];
    }

    public HashMap<String, Object[]> getFieldsMapForColMod()
    {
        return fieldsForColMod;
    }

    public ConnectorFieldInfo getFieldInfo(String apiName)
    {
        return fields.get(apiName);
    }

    public boolean fieldIsPresent(String apiName)
    {
        return fields.containsKey(apiName);
    }

    /** Records each column's API name, so later updates find columns by API name. */
    public void updateColDetailsInfoInDB() throws Exception
    {
        HashMap<String, String> colVsApiName = new HashMap<>();
        for (Map.Entry<String, ConnectorFieldInfo> e : fields.entrySet())
        {
            // Keyed by display name, so two fields sharing a display name keep only the later API
            // name.
            colVsApiName.put(e.getValue().getZRDisplayName(), e.getKey());
        }
        // The column details go to the object id held in slot 2 of the module details.
        ConnectorUtil.updateConnColDetails(getObjId(), colVsApiName);
    }
}
