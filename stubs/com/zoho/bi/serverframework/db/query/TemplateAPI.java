/*
 * Stand-in for the host server's SQL templates (host program code, not rebuilt here): fills each
 * ${NAME:TYPE} with the value given for NAME. A NUMBER value must be a number and a STRING value may
 * not hold a quote; any other type is put in as given.
 */
package com.zoho.bi.serverframework.db.query;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TemplateAPI {

    public static final Pattern SIMPLE_PATTERN = Pattern.compile("\\$\\{(\\w+):(\\w+)\\}");
    public static final Object NULL_OBJECT = new Object();

    /** The literal parts and the {name, type} placeholders, in order. */
    public static Object[] getCompiledInfo(String format, Pattern pattern) {
        List<Object> parts = new ArrayList<>();
        Matcher m = pattern.matcher(format);
        int last = 0;
        while (m.find()) {
            parts.add(format.substring(last, m.start()));
            parts.add(new String[]{m.group(1), m.group(2)});
            last = m.end();
        }
        if (format.indexOf("${", last) >= 0) {
            throw new IllegalArgumentException("Malformed placeholder in " + format);
        }
        parts.add(format.substring(last));
        return parts.toArray();
    }

    public static String getFilledString(Object[] compiled, Object unused, Object[][] values) {
        StringBuilder sb = new StringBuilder();
        for (Object part : compiled) {
            if (part instanceof String) {
                sb.append(part);
                continue;
            }
            String[] ph = (String[]) part;
            String value = null;
            for (Object[] pair : values) {
                value = pair[0].equals(ph[0]) ? String.valueOf(pair[1]) : value;
            }
            if (value == null || (ph[1].equals("STRING") && value.contains("'")) || (ph[1].equals("NUMBER") && !value.matches("-?\\d+(\\.\\d+)?"))) {
                throw new IllegalArgumentException("Bad value for ${" + ph[0] + ":" + ph[1] + "}: " + value);
            }
            sb.append(value);
        }
        return sb.toString();
    }
}
