/*
 * Binds a Data holding a BigDecimal to a JTextField through VisualFacetBigDecimal and checks both
 * directions: the field shows the number with grouping, an action event or a focus loss writes the
 * parsed text back, unparsable text is replaced by the current value, and focus changes the
 * background. After uninstallFacet none of these links works any more.
 */
package so.kernel.core.client.facets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.math.BigDecimal;

import javax.swing.JTextField;

import org.junit.Test;

import so.kernel.core.Data;

public class VisualFacetBigDecimalTest {

    /** Sends a focus change to the component's focus listeners, as the focus manager would. */
    static void focus(Component component, boolean gained) {
        // Calling the listeners directly keeps the tests independent of whether the component can
        // actually get focus.
        FocusEvent event = new FocusEvent(component, gained ? FocusEvent.FOCUS_GAINED : FocusEvent.FOCUS_LOST);
        for (FocusListener listener : component.getFocusListeners()) {
            if (gained) {
                listener.focusGained(event);
            } else {
                listener.focusLost(event);
            }
        }
    }

    @Test
    public void fieldShowsTheNumberAndTypedNumbersGoIntoData() {
        Data data = new Data(new BigDecimal("1234.5"));
        JTextField field = new JTextField();
        new VisualFacetBigDecimal<>(data, field);
        // The number is shown with a grouping separator.
        assertEquals("1,234.5", field.getText());

        field.setText("99.125");
        field.postActionEvent();
        // BigDecimal.equals also compares the scale, so the parsed value must keep all three
        // decimals.
        assertEquals(new BigDecimal("99.125"), data.getContent());

        data.setContent(new BigDecimal("7"));
        assertEquals("7", field.getText());

        field.setText("abc");
        field.postActionEvent();
        // "abc" does not parse, so the data keeps 7 and the field is reset to it.
        assertEquals(new BigDecimal("7"), data.getContent());
        assertEquals("7", field.getText());

        field.setText("");
        focus(field, false);
        // Empty text on focus loss clears the data to null.
        assertNull(data.getContent());
    }

    @Test
    public void setValueRefusesWhatTypeVerificationRefuses() {
        VisualFacetBigDecimal<JTextField> facet = new VisualFacetBigDecimal<>(new Data(null), new JTextField());
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> facet.setValue("12"));
        // A String is not accepted as a value; the exception carries typeVerification's message
        // for that same input.
        assertEquals(facet.typeVerification("12"), e.getMessage());
    }

    @Test
    public void focusChangesTheBackgroundAndUninstallDetaches() {
        Data data = new Data(BigDecimal.ONE);
        JTextField field = new JTextField();
        VisualFacetBigDecimal<JTextField> facet = new VisualFacetBigDecimal<>(data, field);
        Color background = field.getBackground();
        focus(field, true);
        assertNotEquals(background, field.getBackground());
        focus(field, false);
        assertEquals(background, field.getBackground());

        facet.uninstallFacet();
        data.setContent(BigDecimal.TEN);
        // After uninstallFacet the field keeps showing 1, focus leaves the background alone, and
        // an action no longer writes 5 into the data.
        assertEquals("1", field.getText());
        focus(field, true);
        assertEquals(background, field.getBackground());
        field.setText("5");
        field.postActionEvent();
        assertEquals(BigDecimal.TEN, data.getContent());
    }
}
