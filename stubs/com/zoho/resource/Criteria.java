/*
 * Stand-in for the identity service's resource criteria (host program code, not rebuilt here):
 * column = value conditions joined by or(), which adds to this criteria and returns it.
 */
package com.zoho.resource;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

public class Criteria {

    private final List<Object[]> conditions = new ArrayList<>();

    public Criteria(String column, Object value) {
        conditions.add(new Object[]{column, value});
    }

    public Criteria or(Criteria other) {
        conditions.addAll(other.conditions);
        return this;
    }

    /** True if any condition holds for the record. */
    public boolean matches(JSONObject record) {
        return conditions.stream().anyMatch(c -> Objects.equals(record.opt((String) c[0]), c[1]));
    }
}
