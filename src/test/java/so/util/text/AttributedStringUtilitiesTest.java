/*
 * Checks run search in AttributedStringUtilities on a text whose READING attribute covers [1,4),
 * with the iterator parked at index 5 to show that each call restores it.
 */
package so.util.text;

import static org.junit.Assert.assertEquals;

import java.text.AttributedCharacterIterator;
import java.text.AttributedString;

import org.junit.Test;

import so.kernel.core.format.TextPatternFormatter;

public class AttributedStringUtilitiesTest {

    @Test
    public void runsAreFoundInTheirRangeAndTheIndexIsKept() {
        AttributedString text = new AttributedString("abcdef");
        text.addAttribute(TextPatternFormatter.READING, true, 1, 4);
        AttributedCharacterIterator iter = text.getIterator();
        iter.setIndex(5);

        assertEquals(1, AttributedStringUtilities.getRunStart(iter, TextPatternFormatter.READING));
        // Searching from inside the run gives 2, the search's own start, not the run's start at 1.
        assertEquals(2, AttributedStringUtilities.nextRunStart(iter, TextPatternFormatter.READING, 2, 6));
        assertEquals(-1, AttributedStringUtilities.getRunStart(iter, TextPatternFormatter.READING, 4, 6));
        AttributedStringUtilities.Range cut = AttributedStringUtilities.getRun(iter, TextPatternFormatter.READING, 0, 3);
        assertEquals(1, cut.getRunStart());
        // The run [1,4) is cut at the range's end, 3.
        assertEquals(3, cut.getRunLimit());
        AttributedStringUtilities.Range none = AttributedStringUtilities.getRun(iter, TextPatternFormatter.INPUT, 2, 6);
        assertEquals(-1, none.getRunStart());
        // With no run, the limit is the range's begin, 2.
        assertEquals(2, none.getRunLimit());
        assertEquals(5, iter.getIndex());
    }
}
