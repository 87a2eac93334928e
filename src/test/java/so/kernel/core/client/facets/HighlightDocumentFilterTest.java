/*
 * Drives a JTextField whose document goes through a HighlightDocumentFilter built for the "UU##"
 * pattern: typed text is formatted or refused, text equal to the field's original content is kept
 * as it is with its faulty characters painted, and the painted ranges follow the selection.
 */
package so.kernel.core.client.facets;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter.DefaultHighlightPainter;
import javax.swing.text.Highlighter.Highlight;

import org.junit.Test;

import so.kernel.core.DataField;
import so.kernel.core.format.TextPatternFormatter;

public class HighlightDocumentFilterTest {

    private static JTextField field(String original) {
        JTextField field = new JTextField();
        // The filter object is not kept, so the test relies on its constructor attaching it to the
        // field.
        new HighlightDocumentFilter(field, new TextPatternFormatter("UU##"), new DataField(original));
        return field;
    }

    private static void type(JTextField field, int offs, String text) {
        // Setting the caret and replacing the empty selection sends the text through the document
        // filter as typing would.
        field.setCaretPosition(offs);
        field.replaceSelection(text);
    }

    /** The painted ranges, as "begin-end:color", yellow for MODIFY and grey for WRONG or TRUNCATED. */
    private static List<String> painted(JTextField field) {
        List<String> ranges = new ArrayList<>();
        for (Highlight h : field.getHighlighter().getHighlights()) {
            Color color = ((DefaultHighlightPainter) h.getPainter()).getColor();
            // Highlights of any other color are left out, so only the marks for faulty characters
            // are compared.
            if (Color.YELLOW.equals(color) || Color.LIGHT_GRAY.equals(color)) {
                ranges.add(h.getStartOffset() + "-" + h.getEndOffset() + (Color.YELLOW.equals(color) ? ":yellow" : ":grey"));
            }
        }
        // A null comparator sorts by String's natural order, so the result does not depend on the
        // highlighter's order.
        ranges.sort(null);
        return ranges;
    }

    /**
     * The timeout turns a hang in the filter into a failure.
     */
    @Test(timeout = 5000)
    public void typingGoesThroughTheFormatter() throws BadLocationException {
        JTextField field = field("");
        for (String s : new String[] {"a", "b", "1", "x", "2", "3"}) {
            type(field, field.getDocument().getLength(), s);
        }
        // a and b become A and B under U, x is refused as it is no digit, and 3 is dropped as it
        // falls past the fourth slot.
        assertEquals("AB12", field.getText());
        // An insertion that pushes the rest out of the format is refused.
        type(field, 0, "cd");
        assertEquals("AB12", field.getText());
        field.select(2, 4);
        // Replacing "12" with "345" keeps 3 and 4 and drops 5, which falls past the pattern's end.
        field.replaceSelection("345");
        assertEquals("AB34", field.getText());
        // So is one made straight into the document.
        field.getDocument().insertString(0, "CD", null);
        assertEquals("AB34", field.getText());
    }

    @Test
    public void originalContentPassesUnformattedAndIsPainted() {
        JTextField field = field("ab1x");
        field.setText("ab1x");
        assertEquals("ab1x", field.getText());
        // a and b would be upper-cased, so 0-2 is yellow; 1 fits its #; x is no digit, so 3-4 is
        // grey.
        assertEquals(List.of("0-2:yellow", "3-4:grey"), painted(field));
    }

    @Test
    public void selectionCutsThePaintedRangeUntilTheCaretMoves() {
        JTextField field = field("ab1x");
        field.setText("ab1x");
        field.setCaretPosition(1);
        field.moveCaretPosition(2);
        // With [1,2) selected, the yellow range stops at the selection's start; moving the caret
        // away brings back 0-2.
        assertEquals(List.of("0-1:yellow", "3-4:grey"), painted(field));
        field.setCaretPosition(4);
        assertEquals(List.of("0-2:yellow", "3-4:grey"), painted(field));
    }
}
