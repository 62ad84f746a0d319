/*
 * Stand-in for the host server's distributed file store (host program code, not rebuilt here): files
 * on local disk under the setting zdb.dfs.dir (default: the temp folder), one folder per database,
 * with their rows in the host model. Row of table ZDBDFSFileConfig: {dfsId, dbId, objId, zuid,
 * extension, local path}.
 */
package com.adventnet.zoho.db.dfs;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.db.common.ZDBGlobalSettings;
import com.adventnet.zoho.db.common.ZDBRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import standin.crmhost.HostModel;

public class DFSUtil {

    public static String LOCAL_DFS_FILE_LOCATION_NONIMGFILES = ZDBGlobalSettings.get("zdb.dfs.dir", "").isEmpty()
            ? System.getProperty("java.io.tmpdir") + File.separator + "zdb-dfs" : ZDBGlobalSettings.get("zdb.dfs.dir");

    /** A null stream (nothing to store) gives an empty file. */
    public static long writeTempFileForViewInNamespaceWithOrgIDEncryption(InputStream in, String extension, Long objId, Long dbId, long zuid) throws Exception {
        long dfsId = HostModel.next();
        File file = new File(LOCAL_DFS_FILE_LOCATION_NONIMGFILES + File.separator + dbId, dfsId + "." + extension);
        file.getParentFile().mkdirs();
        if (in == null) {
            file.createNewFile();
        } else {
            try (InputStream is = in) {
                Files.copy(is, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        HostModel.dfsFiles.put(dfsId, new Object[]{dfsId, dbId, objId, zuid, extension, file.getAbsolutePath()});
        return dfsId;
    }

    public static DataObject fetchDFSDOById(Long dfsId, long dbId, long objId, String zsoid) {
        DataObject data = new DataObject();
        Object[] row = HostModel.dfsFiles.get(dfsId);
        if (row != null && (Long) row[1] == dbId) {
            data.addRow("ZDBDFSFileConfig", new Row(row));
        }
        return data;
    }

    public static void checkValidOperation(Row row, long objId, DataObject data, ZDBRequest req) {
        if ((Long) row.get(2) != objId) {
            throw new SecurityException("DFS file " + row.get(0) + " does not belong to view " + objId);
        }
    }

    public static InputStream readFromDFSAndGetInputStream(Row row) throws Exception {
        return new FileInputStream((String) row.get(5));
    }

    /** A file already gone is no error. */
    public static void deleteForObjectInNamespace(Long dfsId, Long objId) throws Exception {
        Object[] row = HostModel.dfsFiles.remove(dfsId);
        if (row != null) {
            Files.deleteIfExists(new File((String) row[5]).toPath());
        }
    }
}
