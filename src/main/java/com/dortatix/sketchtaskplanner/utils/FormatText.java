package com.dortatix.sketchtaskplanner.utils;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;

/**
 * Example: text contains '!'       =>      "text contains '\\!'"
 *          text contains '\' char  =>      "text contains '\\'"
 *          my text (header)        =>      "! my text"
 */

public class FormatText {

    /**
     * Stored form: a header line begins with this marker, and literal '!' and '\' are escaped with
     * a backslash. Example: "Title\nbody" with "Title" bold is stored as "! Title\nbody".
     */
    public static final String HEADER_MARKER = "! ";

    /**
     * Decodes the stored form. null yields the placeholder "<empty>".
     */
    public static SpannableStringBuilder formatText(String s) {
        if (s == null) {
            return new SpannableStringBuilder("<empty>");
        }
        SpannableStringBuilder result = new SpannableStringBuilder(s);
        findHeader(result.toString(), (from, to) -> {
            result.setSpan(new StyleSpan(Typeface.BOLD), from, to,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The span is set before the two marker characters are deleted, so it shrinks with
            // them: span 0..7 on "! Title" ends as 0..5 on "Title".
            result.delete(from, from+2);
        });
        // Reverse of encodeText's order: '!' first, backslash last. A stored \\\! becomes \\! and
        // then \!, the original text.
        unescape(result, "!");
        unescape(result, "\\");
        return result;
    }

    /**
     * Find header within text
     * @param text
     * @param action int from (inclusive), int to (exclusive)
     */
    public static void findHeader(String text, SubstringCallback action) {
        // The first "! " not preceded by a backslash is the marker: an escaped '!' followed by a
        // space is text. The marker need not be at a line start.
        int headerStart = text.indexOf(HEADER_MARKER); // must not be escaped
        while (headerStart > 0 && text.charAt(headerStart-1) == '\\') {
            headerStart = text.indexOf(HEADER_MARKER, headerStart + 1);
        }
        if (headerStart == 0 || headerStart > 0 && text.charAt(headerStart-1) != '\\') {
            // indexOf returns -1 if not found
            int headerEnd = text.indexOf('\n', headerStart);
            if (headerEnd < 0) {  // headerEnd is -1 if no further newline
                headerEnd = text.length();
            }
            action.action(headerStart, headerEnd);
        }
    }

    /**
     * Fix span in case that header grows/shrinks by adding or deleting characters
     * @param s text editable
     */
    public static void fixHeaderSpan(Editable s) {
        // Only the first StyleSpan is checked, and only when it is bold, matching the header
        // lookup used elsewhere.
        StyleSpan[] allSpans = s.getSpans(0, s.length(), StyleSpan.class);
        if (allSpans.length > 0 && allSpans[0].getStyle() == Typeface.BOLD) {
            int st = s.getSpanStart(allSpans[0]);
            int end = s.getSpanEnd(allSpans[0]);
            s.removeSpan(allSpans[0]);
            expandHeaderSpan(s, st, end);
        }
    }

    /**
     * Expands header span and forces that beginning and ending is at line start/end
     * @param s
     * @param st start position
     * @param end end position
     */
    private static void expandHeaderSpan(Editable s, int st, int end) {
        String txt = s.toString();
        // st moves back to just after the previous newline, or 0 when there is none, and end moves
        // forward to the next newline. Example: "ab\ncd ef\ngh" with st=end=5 gives span 3..8,
        // covering "cd ef".
        st = txt.substring(0, st).lastIndexOf('\n') + 1;
        end = txt.indexOf('\n', end);
        if (end < 0) {  // headerEnd is -1, if no further newline
            end = txt.length();
        }
        s.setSpan(new StyleSpan(Typeface.BOLD), st, end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Backslash is escaped first, so the backslashes added for '!' are not doubled. Escaping
     * happens before the marker is inserted, so the marker's own '!' stays unescaped.
     */
    public static String encodeText(Editable s) {
        if (s == null) {
            return null;
        }
        SpannableStringBuilder result = new SpannableStringBuilder(s);
        escape(result, "\\");
        escape(result, "!");
        StyleSpan[] allSpans = result.getSpans(0, result.length(), StyleSpan.class);
        if (allSpans.length > 0 && allSpans[0].getStyle() == Typeface.BOLD) {
            // header found
            int headerSpanStart = result.getSpanStart(allSpans[0]);

            // This is -1 when the header is on the first line, so the marker goes to index 0.
            // Example: "body\nTitle" with bold at 5 gives "body\n! Title".
            int previousNL = result.toString().lastIndexOf('\n', headerSpanStart);
            //   headersStart must be at beginning of line
            result.insert(previousNL + 1, HEADER_MARKER);

        }
        return result.toString();
    }

    /**
     * add/remove/modify header
     * @param s
     * @param cursor
     * @return if header was added or modified, return true. If header was deleted, return false
     */
    public static boolean setHeader(Editable s, int cursor) {
        // Every bold span is removed whatever the cursor position. A new header is created on the
        // cursor's line only when the cursor was not inside one.
        StyleSpan[] allSpans = s.getSpans(0, s.length(), StyleSpan.class);
        boolean headerModified = false;
        for (StyleSpan span: allSpans) {
            if (span.getStyle() == Typeface.BOLD) {
                // span type is bold, so probably header
                if (s.getSpanStart(span) <= cursor && cursor <= s.getSpanEnd(span)) {
                    // click inside header => delete
                    headerModified = true;
                }
                s.removeSpan(span);
            }
        }
        if (headerModified) {
            return false;  // remove header
        } else {
            // add header
            expandHeaderSpan(s, cursor, cursor);
            return true;
        }
    }

    public static boolean isHeaderDefined(Editable s) {
        return isHeaderDefined(s, null);

    }

    /**
     * Check if header is defined
     * @param s
     * @param headerTxt receives the header text if header is defined, may be <code>null</code>
     * @return
     */
    public static boolean isHeaderDefined(Editable s, SpannableStringBuilder headerTxt) {
        // Appends to headerTxt, so callers pass an empty builder to receive only the header.
        StyleSpan[] allSpans = s.getSpans(0, s.length(), StyleSpan.class);
        if (allSpans.length > 0 && allSpans[0].getStyle() == Typeface.BOLD) {
            // bold span => header defined

            if (headerTxt != null) {
                headerTxt.append(s.subSequence(s.getSpanStart(allSpans[0]),
                        s.getSpanEnd(allSpans[0])));
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Check if cursor inside header
     * @param s
     * @param cursor character position to be checked
     * @return returns true, if cursor is within header, otherwise false
     */
    public static boolean cursorInsideHeader(Editable s, int cursor) {
        StyleSpan[] allSpans = s.getSpans(0, s.length(), StyleSpan.class);
        // Both bounds are inclusive, so a cursor just after the header's last character still
        // counts as inside.
        return allSpans.length > 0 && allSpans[0].getStyle() == Typeface.BOLD &&
                s.getSpanStart(allSpans[0]) <= cursor && cursor <= s.getSpanEnd(allSpans[0]);
    }

    /**
     * Toggle header
     * Make Header span from beginning of line to end of line, at which the cursor selection is,
     * or remove it if the selection already contains it
     * @param s
     * @param st
     * @param end
     * @return true if header was set, false if it was removed
     */
    public static boolean toggleHeader(Editable s, int st, int end) {
        // selText is only used for logging.
        String selText = s.toString().substring(st, end);
        StyleSpan[] allSpans = s.getSpans(st, end, StyleSpan.class);
        // find line

        String txt = s.toString();
        // lineStart is just after the preceding newline, or 0 when there is none.
        int lineStart = txt.substring(0, st).lastIndexOf('\n') + 1; // find previous newline
        int lineEnd = txt.indexOf('\n', end);
        if (lineEnd < 0) {
            lineEnd = txt.length(); // no subsequent NL, take whole text
        }

        // getSpans(st, end) returns spans overlapping the selection. Only the first of them is
        // removed.
        boolean headerSet = allSpans.length > 0 && allSpans[0].getStyle() == Typeface.BOLD;

        Log.d("MyApp3", "["+txt+"] ["+selText+"] " + lineStart + " " + lineEnd + " " + headerSet);

        if (headerSet) {
            // remove header span
            s.removeSpan(allSpans[0]);
            return false;

        } else {
            s.setSpan(new StyleSpan(Typeface.BOLD), lineStart, lineEnd,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return true;
        }

    }

    private static void unescape(SpannableStringBuilder s, String f) {
        // remove the backslash in front of each escaped f
        int end = 0;
        do {
            end = s.toString().indexOf("\\"+f, end);
            if (end >= 0) {
                // f is one character, so this deletes just the backslash. end++ then skips the
                // kept character, so four backslashes become two.
                s.delete(end, end + f.length());
                // skip the unescaped character
                end++;
            }
        } while (end >= 0);
    }

    private static void escape(SpannableStringBuilder s, String f) {
        // put a backslash in front of each f
        int end = -1;
        do {
            // Searching from end+1 after the insert skips the character just escaped, so the
            // inserted backslash is never matched again. Example: "a!b!" becomes "a\!b\!".
            end = s.toString().indexOf(f, end+1);
            if (end >= 0) {
                s.insert(end, "\\");
                ++end;
            }
        } while (end >= 0);
    }

    public interface SubstringCallback {
        public void action(int from, int to);
    }

}
