/*
 * Checks how TextPatternFormatter aligns input with a pattern: each input character gets a status
 * (correct, modified to fit, wrong and dropped, or truncated past the end), literals are inserted
 * where the pattern has them, trailing literals are not added, and formatToCharacterIterator keeps
 * the input text while marking each character with attributes.
 */
package so.kernel.core.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.AttributedCharacterIterator;
import java.text.AttributedString;

import org.junit.Test;

import so.kernel.core.format.TextPatternFormatter.CharStatus;
import so.kernel.core.format.TextPatternFormatter.Result;

public class TextPatternFormatterTest {

    @Test
    public void alignmentGivesEachCharItsStatus() {
        // Traced through "U-#L*": a fits U once upper-cased, the literal - goes before 1, 1 fits
        // #, ! fails L without using the slot, B fits L once lower-cased, the newline fails *, c
        // fits *, and d falls past the end.
        Result r = new TextPatternFormatter("U-#L*").check("a1!B\ncd");
        assertEquals(CharStatus.MODIFY, r.getCharStatus(0));
        assertEquals('A', r.getModifiedChar(0));
        // One literal, the -, is counted as inserted before character 1.
        assertEquals(1, r.insertedBefore(1));
        assertEquals(CharStatus.CORRECT, r.getCharStatus(1));
        assertEquals(CharStatus.WRONG, r.getCharStatus(2));
        assertEquals(CharStatus.MODIFY, r.getCharStatus(3));
        assertEquals('b', r.getModifiedChar(3));
        assertEquals(CharStatus.WRONG, r.getCharStatus(4));
        assertEquals(CharStatus.CORRECT, r.getCharStatus(5));
        assertEquals(CharStatus.TRUNCATED, r.getCharStatus(6));
        // WRONG characters are left out and TRUNCATED ones cut off, so only A, -, 1, b and c
        // remain.
        assertEquals("A-1bc", r.getResult());
        assertFalse(r.isAllCorrect());
        // A literal typed where the pattern has it counts as correct.
        assertTrue(new TextPatternFormatter("##-##").check("12-3").isAllCorrect());
    }

    @Test
    public void formatStringAddsNothingAfterTheLastChar() {
        TextPatternFormatter f = new TextPatternFormatter("##-##");
        // formatString stops after the last input character instead of adding the pending -, while
        // format of five digits inserts it and drops the 5.
        assertEquals("12", f.formatString("12"));
        assertEquals("12-34", f.format("12345"));
        // Literals that run to the pattern's end are not inserted before a truncated char.
        assertEquals("12", new TextPatternFormatter("##-").formatString("123"));
    }

    @Test
    public void lineCharsNumberIsTheFirstLineOfALinePattern() {
        // 3 is the width of the first line; a pattern without a newline gives 0.
        assertEquals(3, new TextPatternFormatter("***\n***").getLineCharsNumber());
        assertEquals(0, new TextPatternFormatter("*****").getLineCharsNumber());
    }

    @Test
    public void characterIteratorKeepsTheTextAndMarksTheChars() {
        AttributedString text = new AttributedString("1a2x34");
        text.addAttribute(TextPatternFormatter.READING, true, 0, 2);
        text.addAttribute(TextPatternFormatter.INPUT, true, 2, 6);
        // Input "1a2x34" against "#-U##": 1 fits #, - is inserted before a, a becomes A, 2 fits #,
        // x is no digit and is removed, 3 fits the last #, and 4 is truncated.
        AttributedCharacterIterator iter =
                new TextPatternFormatter("#-U##").formatToCharacterIterator(text.getIterator());
        StringBuilder sb = new StringBuilder();
        for (char c = iter.first(); c != AttributedCharacterIterator.DONE; c = iter.next()) {
            sb.append(c);
        }
        // The iterator carries the input text, not the formatted one.
        assertEquals("1a2x34", sb.toString());
        iter.setIndex(1);
        // INSERTED and MODIFIED hold the literal and the changed character as strings, and the
        // READING mark given on the input is kept.
        assertEquals("-", iter.getAttribute(TextPatternFormatter.INSERTED));
        assertEquals("A", iter.getAttribute(TextPatternFormatter.MODIFIED));
        assertEquals(Boolean.TRUE, iter.getAttribute(TextPatternFormatter.READING));
        iter.setIndex(2);
        assertNull(iter.getAttribute(TextPatternFormatter.REMOVED));
        iter.setIndex(3);
        assertEquals(Boolean.TRUE, iter.getAttribute(TextPatternFormatter.REMOVED));
        iter.setIndex(5);
        assertEquals(Boolean.TRUE, iter.getAttribute(TextPatternFormatter.TRUNCATED));
        // The INPUT mark given on the input survives on a truncated character as well.
        assertEquals(Boolean.TRUE, iter.getAttribute(TextPatternFormatter.INPUT));
    }
}
