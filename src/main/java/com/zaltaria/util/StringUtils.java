package com.zaltaria.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Small static helpers for strings.
 */
public class StringUtils {

    private StringUtils() {
    }

    /**
     * True if the string is null or has no characters.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * True if the string is null or holds only whitespace.
     */
    public static boolean isBlank(String str) {
        return str == null || str.isBlank();
    }

    /**
     * Splits the string at each delimiter, keeping every field, empty ones included:
     * "a..b" gives ["a", "", "b"] and "" gives [""]. Null gives an empty list.
     */
    public static List<String> splitIntoList(String str, char delimiter) {
        List<String> result = new ArrayList<String>();
        if (str == null) {
            return result;
        }
        int start = 0;
        int idx;
        while ((idx = str.indexOf(delimiter, start)) >= 0) {
            result.add(str.substring(start, idx));
            start = idx + 1;
        }
        result.add(str.substring(start));
        return result;
    }

    /**
     * Removes every character that is not an ASCII digit, except the given character, which is
     * kept as well (pass a digit such as '0' to keep digits only). For example "6b" gives "6"
     * and "beta" gives "".
     */
    public static String stripNonNumbers(String str, char keepChar) {
        if (str == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if ((c >= '0' && c <= '9') || c == keepChar) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * True if the string parses as an {@code int} (an optional sign followed by digits).
     */
    public static boolean isInteger(String str) {
        if (str == null) {
            return false;
        }
        try {
            Integer.parseInt(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The text after the last '.' of the file name (the part after the last '/' or '\'), as is,
     * without the dot. "" when there is no dot or the name is null.
     */
    public static String getExtensionFromFilename(String filename) {
        if (filename == null) {
            return "";
        }
        int sep = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
        int dot = filename.lastIndexOf('.');
        if (dot <= sep) {
            return "";
        }
        return filename.substring(dot + 1);
    }

    /**
     * Parses a decimal number written with the given decimal character. Whitespace and the
     * grouping separator (',' when the decimal character is not ',', otherwise '.', and
     * apostrophes) are ignored.
     *
     * @throws NumberFormatException if the text is null or not a number
     */
    public static double parseDouble(String str, char decimalChar) {
        if (str == null) {
            throw new NumberFormatException("null");
        }
        char groupChar = decimalChar == ',' ? '.' : ',';
        StringBuilder sb = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == decimalChar) {
                sb.append('.');
            } else if (c == groupChar || c == '\'' || Character.isWhitespace(c) || Character.isSpaceChar(c)) {
                continue;
            } else {
                sb.append(c);
            }
        }
        return Double.parseDouble(sb.toString());
    }

    /**
     * Number of fields separated by the delimiter: one more than the number of delimiters
     * ("a|b" gives 2, "|0|3|" gives 4). Null gives 0.
     */
    public static int countFields(String str, char delimiter) {
        if (str == null) {
            return 0;
        }
        int count = 1;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == delimiter) {
                count++;
            }
        }
        return count;
    }

    /**
     * The field at the given index (from 0) of the delimited string, as counted by
     * {@link #countFields}; "" when there is no such field.
     */
    public static String fieldIndex(String str, char delimiter, int index) {
        if (str == null || index < 0) {
            return "";
        }
        int start = 0;
        for (int i = 0; i < index; i++) {
            int idx = str.indexOf(delimiter, start);
            if (idx < 0) {
                return "";
            }
            start = idx + 1;
        }
        int end = str.indexOf(delimiter, start);
        return end < 0 ? str.substring(start) : str.substring(start, end);
    }

    /**
     * True if the string is non-empty and holds only ASCII digits.
     */
    public static boolean isAllNumber(String str) {
        if (isEmpty(str)) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * Keeps only ASCII letters and digits, '-', '_' and '.'.
     */
    public static String stripNonFilenameSafeCharacters(String str) {
        if (str == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The string itself if it has at most maxLength characters, otherwise its first maxLength
     * characters followed by the suffix.
     */
    public static String shortenStringIfLongerThan(String str, int maxLength, String suffix) {
        if (str == null || str.length() <= maxLength) {
            return str;
        }
        return str.substring(0, maxLength) + (suffix == null ? "" : suffix);
    }
}
