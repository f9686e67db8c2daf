/*
 * Converts plain text into tool tip HTML: splits it at its own line breaks, wraps each long line
 * at the last space within width, escapes every piece and joins the pieces with br tags.
 */
package com.belnovio.common.util;

/**
 * Text helpers for Swing components.
 */
public class StringUtils {

    /**
     * Turns plain text into HTML for a tool tip: the HTML special characters are escaped and the
     * text is broken into lines of at most width characters, at spaces where possible.
     */
    public static String htmlTranslate(String text, int width) {
        StringBuilder html = new StringBuilder("<html>");
        // The -1 limit keeps trailing empty lines, and the pattern accepts both CRLF and LF
        // breaks.
        String[] lines = text.split("\r?\n", -1);
        for (int l = 0; l < lines.length; l++) {
            if (l > 0) {
                html.append("<br>");
            }
            String line = lines[l];
            while (line.length() > width) {
                // Example with width 10: "hello world again" cuts at the space at 5 into "hello",
                // and the rest, "world again", cuts again into "world" and "again".
                int cut = line.lastIndexOf(' ', width);
                if (cut <= 0) {
                    cut = width;
                }
                html.append(escape(line.substring(0, cut))).append("<br>");
                line = line.substring(cut).trim();
            }
            html.append(escape(line));
        }
        return html.append("</html>").toString();
    }

    private static String escape(String text) {
        // The ampersand goes first so the entities added next are not escaped again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
