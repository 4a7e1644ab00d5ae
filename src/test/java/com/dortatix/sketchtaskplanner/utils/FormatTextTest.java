/*
 * Round-trips styled text through FormatText. encodeText turns it into a stored string with a "! "
 * marker before the header line and backslash escapes. formatText turns that string back into the
 * same characters, with the header restored as one bold span. The two tests place the header on
 * the first line and on a later line.
 */
package com.dortatix.sketchtaskplanner.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FormatTextTest {

    @Test
    public void encodedTextWithHeaderIsRestored() {
        SpannableStringBuilder text = new SpannableStringBuilder("Title!\nbody \\ and ! end");
        // Bold over 0..6 covers exactly "Title!", the first line without its newline, so that line
        // is taken as the header.
        text.setSpan(new StyleSpan(Typeface.BOLD), 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        String stored = FormatText.encodeText(text);
        // "Title!" becomes "! Title\!", the backslash in the body is doubled, and the body's "!"
        // is escaped as well.
        assertEquals("! Title\\!\nbody \\\\ and \\! end", stored);

        SpannableStringBuilder restored = FormatText.formatText(stored);
        assertEquals(text.toString(), restored.toString());
        StyleSpan[] spans = restored.getSpans(0, restored.length(), StyleSpan.class);
        assertEquals(1, spans.length);
        assertEquals(Typeface.BOLD, spans[0].getStyle());
        assertEquals("Title!", restored.subSequence(restored.getSpanStart(spans[0]), restored.getSpanEnd(spans[0])).toString());
    }

    @Test
    public void headerOnALaterLineStaysOnItsLineAndIsRestored() {
        Editable text = new SpannableStringBuilder("Say hi! now\nTitle");
        // Offset 14 falls inside "Title": the first line is 11 characters and the newline sits at
        // 11, so "Title" spans 12 to 16. The toggle therefore applies to the second line.
        assertTrue(FormatText.toggleHeader(text, 14, 14));
        FormatText.fixHeaderSpan(text);
        SpannableStringBuilder header = new SpannableStringBuilder();
        assertTrue(FormatText.isHeaderDefined(text, header));
        assertEquals("Title", header.toString());

        // the escaped "! " of the first line comes before the header's marker
        String stored = FormatText.encodeText(text);
        assertEquals("Say hi\\! now\n! Title", stored);
        SpannableStringBuilder restored = FormatText.formatText(stored);
        assertEquals(text.toString(), restored.toString());
        header.clear();
        assertTrue(FormatText.isHeaderDefined(restored, header));
        assertEquals("Title", header.toString());
    }
}
