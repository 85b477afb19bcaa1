/*
 * Keeps the settings as a tree of insertion-ordered maps under mRoot, with one map per dotted
 * prefix and a string at each leaf. Every setValue overload reduces its value to a string or null,
 * and serialize walks the tree depth-first. As a result, keys print in the order they were first
 * set.
 */
package com.zenvibex.vpn.logic;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Builds the settings text handed to charon's initiate(). Dotted keys become nested sections,
 * so "connection.port" = 500 is written as
 * <pre>
 * connection {
 * port = 500
 * }
 * </pre>
 * Values other than plain words are quoted, with quotes and backslashes escaped. Booleans are
 * written as yes/no; null values are left out.
 */
@SuppressWarnings("unchecked")
public class SettingsWriter {
    private static final Pattern PLAIN = Pattern.compile("[\\w.:/+-]+");
    private final Map<String, Object> mRoot = new LinkedHashMap<>();

    public SettingsWriter setValue(String key, String value) {
        String[] parts = key.split("\\.");
        Map<String, Object> section = mRoot;
        for (int i = 0; i < parts.length - 1; i++) {
            Object child = section.get(parts[i]);
            // A path segment already holding a plain value is replaced by a new section, so that
            // value is dropped. For example, "a" = x followed by "a.b" = y leaves only a { b = y
            // }.
            if (!(child instanceof Map)) {
                child = new LinkedHashMap<String, Object>();
                section.put(parts[i], child);
            }
            section = (Map<String, Object>) child;
        }
        String name = parts[parts.length - 1];
        // Sections created along the way are kept even when the leaf is removed, and an empty one
        // still prints as its name followed by an empty brace pair.
        if (value == null) {
            section.remove(name);
        } else {
            section.put(name, value);
        }
        return this;
    }

    public SettingsWriter setValue(String key, Integer value) {
        return setValue(key, value == null ? null : value.toString());
    }

    public SettingsWriter setValue(String key, Boolean value) {
        return setValue(key, value == null ? null : (value ? "yes" : "no"));
    }

    public String serialize() {
        StringBuilder builder = new StringBuilder();
        write(builder, mRoot);
        return builder.toString();
    }

    private void write(StringBuilder builder, Map<String, Object> section) {
        for (Map.Entry<String, Object> entry : section.entrySet()) {
            if (entry.getValue() instanceof Map) {
                builder.append(entry.getKey()).append(" {\n");
                write(builder, (Map<String, Object>) entry.getValue());
                builder.append("}\n");
            } else {
                builder.append(entry.getKey()).append(" = ").append(quote((String) entry.getValue())).append('\n');
            }
        }
    }

    private static String quote(String value) {
        if (PLAIN.matcher(value).matches()) {
            return value;
        }
        // Backslashes are escaped before quotes, so the backslashes added for quotes are not
        // doubled again. For example, a"b\c becomes "a\"b\\c".
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
