/*
 * Helpers that left-pad a string and join a list with a separator.
 */
package com.welronix.util;

import java.util.List;

public class StringUtilities {
    /**
     * Input already at least length long is returned unchanged; ("7", 3, '0') gives "007".
     */
    public static String leftPad(String input, int length, char padChar) {
        if (input.length() >= length) {
            return input;
        }

        StringBuilder sb = new StringBuilder(length);

        int paddingCharCount = length - input.length();
        for (int i = 0; i < paddingCharCount; i++) {
            sb.append(padChar);
        }

        sb.append(input);

        return sb.toString();
    }

    public static String componentsJoinedByString(List<String> list, String separator) {
        StringBuffer sb = new StringBuffer();
        int size = list.size();

        // The index advances inside the check, so separators go only between items: ["a","b"] with
        // "," gives "a,b".
        for (int i = 0; i < size;) {
            sb.append(list.get(i));
            if (++i < size) {
                sb.append(separator);
            }
        }

        return sb.toString();
    }
}
