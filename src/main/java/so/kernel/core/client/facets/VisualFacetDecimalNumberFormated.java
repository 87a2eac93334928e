/*
 * Binds a Data's number to a text field through a DecimalFormat. The field shows the data through
 * updateComponent, called from the base class's data listener. Enter and focus loss both call
 * updateData, which parses the text and writes it back with setValue, or shows the data's value
 * again when the text does not parse whole.
 */
package so.kernel.core.client.facets;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.text.DecimalFormat;
import java.text.ParsePosition;

import javax.swing.JTextField;

import so.kernel.core.Data;

/**
 * Shows a Data's number in a text field through a DecimalFormat; the number typed goes into the
 * Data on Enter and when the field loses the focus.
 */
public class VisualFacetDecimalNumberFormated<T extends JTextField> extends AbstractVisualFacet<T> {

    protected final DecimalFormat format;

    private final ActionListener actionHandler = e -> updateData();

    private final FocusAdapter focusHandler = new FocusAdapter() {
        @Override
        public void focusLost(FocusEvent e) {
            updateData();
        }
    };

    public VisualFacetDecimalNumberFormated(Data data, T textField, DecimalFormat format) {
        super(data, textField);
        this.format = format;
        textField.addActionListener(actionHandler);
        textField.addFocusListener(focusHandler);
        // The base constructor does not show the value, and format is only set after it returns,
        // so the first display happens here.
        updateComponent(getValue());
    }

    @Override
    public void updateComponent(Object value) {
        component.setText(value == null ? "" : format.format(value));
    }

    @Override
    public String typeVerification(Object value) {
        return (value == null || value instanceof Number) ? null :
                "VisualFacetDecimalNumberFormated.typeVerification Error -> value is not expected type \"Number\"";
    }

    /**
     * An empty field puts defaultValue(); text that does not parse whole shows data's value again.
     */
    @Override
    protected void updateData() {
        String text = component.getText().trim();
        if (text.isEmpty()) {
            setValue(defaultValue());
            return;
        }
        ParsePosition pos = new ParsePosition(0);
        Object number = format.parseObject(text, pos);
        // Parsing must reach the end of the text: "12a" stops at index 2 of 3 and is refused, and
        // text that does not parse at all leaves the index at 0.
        if (pos.getIndex() == text.length()) {
            // When the number equals the data's current one, no change event comes back and the
            // typed text stays as typed.
            setValue(number);
        } else {
            updateComponent(getValue());
        }
    }

    @Override
    public Object defaultValue() {
        return null;
    }

    @Override
    public void uninstallFacet() {
        super.uninstallFacet();
        component.removeActionListener(actionHandler);
        component.removeFocusListener(focusHandler);
    }
}
