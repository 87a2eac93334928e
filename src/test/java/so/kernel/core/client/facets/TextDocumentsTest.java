/*
 * Exercises TextDocument and TextAreaDocument through real text components: each typed string is
 * fitted to a TextPatternFormatter, characters past the pattern's end are dropped and literals are
 * inserted. An insertion that would change the text after it is refused unless the document was
 * built with true as its second argument, and a removal that breaks the layout is refused. A null
 * pattern leaves text as typed until setPattern gives one.
 */
package so.kernel.core.client.facets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.awt.font.NumericShaper;

import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.junit.Test;

import so.kernel.core.format.TextPatternFormatter;
import so.util.nshaper.NumericalShape;

public class TextDocumentsTest {

    private static JTextComponent type(JTextComponent component, int offs, String... typed) {
        for (String s : typed) {
            // A negative offset means the document's end, read again for each string so that the
            // strings are appended one after another.
            component.setCaretPosition(offs < 0 ? component.getDocument().getLength() : offs);
            component.replaceSelection(s);
        }
        return component;
    }

    private static JTextArea area(TextAreaDocument document, String text) {
        JTextArea area = new JTextArea(document);
        // setText goes through the document too, so the initial text is fitted to the pattern as
        // well.
        area.setText(text);
        return area;
    }

    @Test
    public void textDocumentFormatsAndHoldsAtMostCharCount() {
        NumericalShape shape = new NumericalShape(NumericShaper.getShaper(NumericShaper.ARABIC));
        TextDocument document = new TextDocument(new TextPatternFormatter("UUUUU", shape));
        JTextField field = new JTextField(document, null, 5);
        // "ab1c" gives ABC since 1 is no letter; of "defg" only d and e fit the five slots.
        assertEquals("ABCDE", type(field, -1, "ab1c", "defg").getText());
        // The document hands back the very shape its formatter was built with.
        assertSame(shape, document.getNumericalShape());
    }

    @Test
    public void textAreaDocumentInsertsLiteralsAndTruncatesAtThePatternEnd() {
        // The literal - is inserted before 3; under "***" the d falls past the third slot and is
        // dropped.
        assertEquals("12-3", type(area(new TextAreaDocument(new TextPatternFormatter("##-##")), "12"), -1, "3").getText());
        assertEquals("abc", type(area(new TextAreaDocument(new TextPatternFormatter("***")), "ab"), -1, "cd").getText());
    }

    @Test
    public void textAreaDocumentChangesTheTextAroundOnlyWhenAllowed() {
        TextPatternFormatter three = new TextPatternFormatter("***");
        // Inserting x into a full "abc" would push c out, so it is refused; with the flag set the
        // insertion goes through and c is dropped, giving "axb".
        assertEquals("abc", type(area(new TextAreaDocument(three), "abc"), 1, "x").getText());
        assertEquals("axb", type(area(new TextAreaDocument(three, true), "abc"), 1, "x").getText());
        TextPatternFormatter upper = new TextPatternFormatter("?U");
        assertEquals("aB", type(area(new TextAreaDocument(upper), "aB"), 0, "x").getText());
        // Under "?U" the x takes the first slot, a moves to the U slot and becomes A, and B is
        // dropped.
        assertEquals("xA", type(area(new TextAreaDocument(upper, true), "aB"), 0, "x").getText());
    }

    @Test
    public void textAreaDocumentWithoutPatternTakesTextAsTyped() {
        TextAreaDocument document = new TextAreaDocument(null);
        JTextArea area = area(document, "a1-");
        assertEquals("a1-", area.getText());
        document.setPattern(new TextPatternFormatter("****"));
        // "a1-" already fits the four * slots; b fills the fourth and c is dropped.
        assertEquals("a1-b", type(area, -1, "bc").getText());
        // A shorter pattern cuts the text around the input when that is allowed.
        TextAreaDocument shorter = new TextAreaDocument(null, true);
        JTextArea text = area(shorter, "abcd");
        shorter.setPattern(new TextPatternFormatter("U?"));
        // Typing 1 at offset 3 gives "abc1d", which "U?" cuts down to A and b.
        assertEquals("Ab", type(text, 3, "1").getText());
    }

    @Test
    public void linePatternRefusesARemovalThatBreaksTheFormat() {
        JTextArea area = area(new TextAreaDocument(new TextPatternFormatter("***\n***")), "abcdefgh");
        // The newline literal is inserted after abc, and g and h fall past the second line.
        assertEquals("abc\ndef", area.getText());
        area.replaceRange("", 1, 2);
        // Removing b would shift the rest of the text out of its slots, so nothing changes;
        // removing the last character shifts nothing and goes through.
        assertEquals("abc\ndef", area.getText());
        area.replaceRange("", 6, 7);
        assertEquals("abc\nde", area.getText());
    }
}
