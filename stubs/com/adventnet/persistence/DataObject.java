/*
 * Stand-in for the persistence framework's DataObject (host program code, not rebuilt here):
 * the rows of one fetch, by table name.
 */
package com.adventnet.persistence;

import java.util.HashMap;
import java.util.Map;

public class DataObject {
    private final Map<String, Row> firstRows = new HashMap<>();

    public void addRow(String tableName, Row row) {
        firstRows.putIfAbsent(tableName, row);
    }

    public Row getFirstRow(String tableName) {
        return firstRows.get(tableName);
    }
}
