/*
 * Turns null into an empty string and collapses any run of blank or whitespace-only lines into
 * exactly one empty line, so paragraphs end up at most one blank line apart.
 */
package com.dalvinor.momentslibrary.moments.helper;

import java.util.regex.Pattern;

public final class BlankLineCollapser {
    public static String collapseBlankLines(String str) {
        if (str == null) {
            str = "";
        } else {
            str = Pattern.compile("\n\\s*\n").matcher(str).replaceAll("\n\n");
        }
        if (str == null || str.trim().length() <= 0) {
            return str;
        }
        while (true) {
            String current = str;
            if (!current.contains("\n\n\n")) {
                return current;
            }
            str = current.replace("\n\n\n", "\n\n");
        }
    }
}
