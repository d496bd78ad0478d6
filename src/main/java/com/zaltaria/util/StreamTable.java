package com.zaltaria.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A dictionary of settings: string keys, each holding a string or a list of strings, kept in
 * insertion order. Its text form (UTF-8) is
 *
 * <pre>
 * {
 *   "key" = "value"
 *   "list" = ("a" "b")
 * }
 * </pre>
 *
 * Strings are written in double quotes with backslash escapes for '"', '\', newline, carriage
 * return, tab and other control characters (\\uXXXX). When reading, any whitespace separates
 * tokens, "//" starts a comment that runs to the end of the line, and a key or value made only
 * of letters, digits, '.', '_' and '-' may be left unquoted.
 */
public class StreamTable {

    private final Map<String, Object> table = new LinkedHashMap<String, Object>();

    /**
     * An empty table.
     */
    public StreamTable() {
    }

    /**
     * Reads a table from the whole stream (UTF-8) and adds its entries, replacing those with the
     * same key. The stream is not closed.
     *
     * @throws IOException if reading fails or the text is malformed; the entries read before
     *         the error are kept
     */
    public void readFrom(InputStream in) throws IOException {
        readFrom(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }

    /**
     * Reads a table from the text and adds its entries, replacing those with the same key.
     *
     * @throws IOException if the text is malformed; the entries read before the error are kept
     */
    public synchronized void readFrom(String text) throws IOException {
        new Parser(text).parseInto(table);
    }

    /**
     * Writes the table as text (UTF-8) and flushes the stream, which is not closed.
     */
    public void writeTo(OutputStream out) throws IOException {
        StringBuilder sb = new StringBuilder();
        synchronized (this) {
            sb.append("{\n");
            for (Map.Entry<String, Object> entry : table.entrySet()) {
                sb.append("  ");
                appendQuoted(sb, entry.getKey());
                sb.append(" = ");
                Object value = entry.getValue();
                if (value instanceof String[]) {
                    sb.append('(');
                    String[] list = (String[]) value;
                    for (int i = 0; i < list.length; i++) {
                        if (i > 0) {
                            sb.append(' ');
                        }
                        appendQuoted(sb, list[i]);
                    }
                    sb.append(')');
                } else {
                    appendQuoted(sb, (String) value);
                }
                sb.append('\n');
            }
            sb.append("}\n");
        }
        out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /**
     * The string stored under the key, or defaultValue when the key is absent or holds a list.
     */
    public synchronized String getStr(String key, String defaultValue) {
        Object value = table.get(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    /**
     * The list stored under the key (a single string gives a one-element array), or null when
     * the key is absent.
     */
    public synchronized String[] getStrList(String key) {
        Object value = table.get(key);
        if (value == null) {
            return null;
        }
        if (value instanceof String[]) {
            return ((String[]) value).clone();
        }
        return new String[] { (String) value };
    }

    /**
     * "true", "y", "yes" or "1" give true and "false", "n", "no" or "0" give false (ignoring
     * case and surrounding whitespace); anything else, or no value, gives defaultValue.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        String value = getStr(key, null);
        if (value == null) {
            return defaultValue;
        }
        value = value.trim().toLowerCase();
        if (value.equals("true") || value.equals("y") || value.equals("yes") || value.equals("1")) {
            return true;
        }
        if (value.equals("false") || value.equals("n") || value.equals("no") || value.equals("0")) {
            return false;
        }
        return defaultValue;
    }

    /**
     * The value parsed as a decimal int, or defaultValue when it is absent or not a number.
     */
    public int getInt(String key, int defaultValue) {
        String value = getStr(key, null);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * The value parsed as a decimal long, or defaultValue when it is absent or not a number.
     */
    public long getLong(String key, long defaultValue) {
        String value = getStr(key, null);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * True if the table holds a value for the key.
     */
    public synchronized boolean containsKey(String key) {
        return table.containsKey(key);
    }

    /**
     * Stores the number as a string under the key.
     */
    public synchronized void put(String key, long value) {
        table.put(key, String.valueOf(value));
    }

    /**
     * Removes the key and its value, if present.
     */
    public synchronized void remove(String key) {
        table.remove(key);
    }

    /**
     * Removes every entry.
     */
    public synchronized void clear() {
        table.clear();
    }

    /**
     * A copy of the keys, in insertion order.
     */
    public synchronized String[] getKeyArray() {
        return table.keySet().toArray(new String[0]);
    }

    private static void appendQuoted(StringBuilder sb, String str) {
        sb.append('"');
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            switch (c) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    if (Character.isISOControl(c) || isLoneSurrogate(str, i)) {
                        // lone surrogates cannot be encoded in UTF-8, so they are escaped too
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
    }

    private static boolean isLoneSurrogate(String str, int i) {
        char c = str.charAt(i);
        if (Character.isHighSurrogate(c)) {
            return i + 1 >= str.length() || !Character.isLowSurrogate(str.charAt(i + 1));
        }
        if (Character.isLowSurrogate(c)) {
            return i == 0 || !Character.isHighSurrogate(str.charAt(i - 1));
        }
        return false;
    }

    /**
     * Reads the text form, putting each entry into the map as soon as it is complete.
     */
    private static final class Parser {
        private final String text;
        private int pos = 0;

        Parser(String text) {
            this.text = text;
        }

        void parseInto(Map<String, Object> map) throws IOException {
            skipSpace();
            expect('{', "'{' at the start of the table");
            while (true) {
                skipSpace();
                if (pos >= text.length()) {
                    throw error("'}' at the end of the table");
                }
                if (text.charAt(pos) == '}') {
                    pos++;
                    break;
                }
                String key = readString("a key or '}'");
                skipSpace();
                expect('=', "'=' after key \"" + key + "\"");
                skipSpace();
                if (pos < text.length() && text.charAt(pos) == '(') {
                    pos++;
                    List<String> list = new ArrayList<String>();
                    while (true) {
                        skipSpace();
                        if (pos < text.length() && text.charAt(pos) == ')') {
                            pos++;
                            break;
                        }
                        list.add(readString("a string or ')' in the list for key \"" + key + "\""));
                    }
                    map.put(key, list.toArray(new String[0]));
                } else {
                    map.put(key, readString("a value for key \"" + key + "\""));
                }
            }
            skipSpace();
            if (pos < text.length()) {
                throw error("nothing after the closing '}'");
            }
        }

        private String readString(String expected) throws IOException {
            if (pos >= text.length()) {
                throw error(expected);
            }
            char c = text.charAt(pos);
            if (c == '"') {
                return readQuoted();
            }
            int start = pos;
            while (pos < text.length() && isBareChar(text.charAt(pos))) {
                pos++;
            }
            if (pos == start) {
                throw error(expected);
            }
            return text.substring(start, pos);
        }

        private String readQuoted() throws IOException {
            int start = pos;
            pos++; // opening quote
            StringBuilder sb = new StringBuilder();
            while (true) {
                if (pos >= text.length()) {
                    pos = start;
                    throw error("a closing '\"' for the string starting here");
                }
                char c = text.charAt(pos++);
                if (c == '"') {
                    return sb.toString();
                }
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                if (pos >= text.length()) {
                    throw error("an escaped character after '\\'");
                }
                char e = text.charAt(pos++);
                switch (e) {
                    case '"':
                    case '\\':
                        sb.append(e);
                        break;
                    case 'n':
                        sb.append('\n');
                        break;
                    case 'r':
                        sb.append('\r');
                        break;
                    case 't':
                        sb.append('\t');
                        break;
                    case 'u':
                        int code = 0;
                        for (int i = 0; i < 4; i++) {
                            int digit = pos < text.length() ? Character.digit(text.charAt(pos), 16) : -1;
                            if (digit < 0) {
                                throw error("four hex digits after \\u");
                            }
                            code = code * 16 + digit;
                            pos++;
                        }
                        sb.append((char) code);
                        break;
                    default:
                        pos--;
                        throw error("one of \\\" \\\\ \\n \\r \\t \\uXXXX after '\\'");
                }
            }
        }

        private static boolean isBareChar(char c) {
            return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '.' || c == '_' || c == '-';
        }

        private void skipSpace() {
            while (pos < text.length()) {
                char c = text.charAt(pos);
                if (Character.isWhitespace(c)) {
                    pos++;
                } else if (c == '/' && pos + 1 < text.length() && text.charAt(pos + 1) == '/') {
                    while (pos < text.length() && text.charAt(pos) != '\n') {
                        pos++;
                    }
                } else {
                    break;
                }
            }
        }

        private void expect(char c, String expected) throws IOException {
            if (pos >= text.length() || text.charAt(pos) != c) {
                throw error(expected);
            }
            pos++;
        }

        private IOException error(String expected) {
            int line = 1;
            int col = 1;
            for (int i = 0; i < pos && i < text.length(); i++) {
                if (text.charAt(i) == '\n') {
                    line++;
                    col = 1;
                } else {
                    col++;
                }
            }
            String found = pos >= text.length() ? "end of text"
                    : "'" + text.charAt(pos) + "'";
            return new IOException("Malformed StreamTable text at line " + line + ", column " + col
                    + ": expected " + expected + ", found " + found);
        }
    }
}
