/*
 * Stand-in for the host server's base of a connector's common info (host program code, not rebuilt
 * here). Each instance registers under its group, so a Connector finds the one of its group; OAuth
 * keys come from the settings <service>.oauth.client.id / .secret; the defaults are the resource
 * defaults.json beside the concrete class; the template is the host's own template database.
 */
package com.zoho.reports.connector;

import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;
import com.adventnet.zoho.db.util.ZDBUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

import standin.crmhost.HostModel;

public abstract class ConnectorCommonInfo {

    private static final Map<String, ConnectorCommonInfo> BY_GROUP = new HashMap<>();
    private final String group;
    private JSONDefaultLoader defaults;

    public ConnectorCommonInfo(String group) {
        this.group = group;
        BY_GROUP.put(group, this);
    }

    static ConnectorCommonInfo forGroup(String group) throws ClassNotFoundException {
        for (ConnectorService s : ConnectorService.values()) {
            if (!BY_GROUP.containsKey(group) && s.getGroup().equals(group)) {
                Class.forName(s.commonInfoClass);
            }
        }
        return BY_GROUP.get(group);
    }

    public abstract ConnectorDBInfo getConnectorDBInfo(long connectorDBInfoId, ZDBRequest req) throws Exception;

    public abstract int getMaxFieldCount(ZDBRequest req, String service);

    public abstract String[] getInitialFetchSchDetails();

    public abstract String[] getSyncFetchSchDetails();

    public String getConsumerKeyPropName(String service) {
        return service.toLowerCase() + ".oauth.client.id";
    }

    public String getConsumerSecretPropName(String service) {
        return service.toLowerCase() + ".oauth.client.secret";
    }

    public String getConsumerKey(String service) {
        return ZDBGlobalSettings.get(getConsumerKeyPropName(service));
    }

    public String getConsumerSecret(String service) {
        return ZDBGlobalSettings.get(getConsumerSecretPropName(service));
    }

    /** On-premise the OAuth keys are the user's own, so they are stored with each connector. */
    public boolean isSplHandlingNeededForOAuth(String service) {
        return ZDBUtil.IS_ONPREMISE_BUILD;
    }

    public long getTemplateId(String service) {
        return HostModel.templateDb(service);
    }

    public LinkedHashMap<String, JSONDefaultLoader.Module> getModuleDetails(String service) {
        return defaults().modules;
    }

    public LinkedHashMap<String, LinkedHashMap<String, JSONDefaultLoader.Field>> getModVsFldDet(String service) {
        return defaults().fields;
    }

    private synchronized JSONDefaultLoader defaults() {
        if (defaults == null) {
            try (InputStream in = getClass().getResourceAsStream("defaults.json")) {
                defaults = new JSONDefaultLoader(in);
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
        return defaults;
    }

    public boolean isEnabled(ZDBRequest req, String service) throws Exception {
        return ZDBGlobalSettings.isNewImplmn(req.getZUID(), getEnableKey(service));
    }

    public String getEnableKey(String service) {
        return "zr." + group + ".integ.enable";
    }

    public boolean doHideForSingleApp(ZDBRequest req, String service) {
        return ZDBGlobalSettings.isNewImplmn(req.getZUID(), "zdb.singleapp");
    }

    public JSONObject getUserInfo(ZDBRequest req, String service) throws Exception {
        return new JSONObject().put("zuid", req.getZUID()).put("is_admin", req.getZUID() == req.getAdminZuId());
    }
}
