/*
 * Stand-in for the persistence framework's Row (host program code, not rebuilt here):
 * one table row, its columns read by index.
 */
package com.adventnet.persistence;

public class Row {
    private final Object[] values;

    public Row(Object... values) {
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }
}
