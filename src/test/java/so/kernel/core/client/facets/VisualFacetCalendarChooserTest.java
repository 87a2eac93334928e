/*
 * Tests VisualFacetCalendarChooser, which binds a Data to a KPopupBox: the box shows the content
 * as a date, and a day clicked in the popup editor or the Alt+D action writes back into the data,
 * keeping the time of day on a click and keeping Timestamp contents as Timestamps. The
 * constructors build the format from styles or a pattern, and uninstallFacet removes the editor,
 * the key binding, the selection and the listeners. The nested Box keeps the popup editor so that
 * its day buttons can be clicked.
 */
package so.kernel.core.client.facets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.KeyStroke;

import org.junit.Test;

import so.kernel.client.FormatDictionary;
import so.kernel.core.Data;
import so.swing.KPopupBox;
import so.swing.i18n.format.DateFormatProxy;

public class VisualFacetCalendarChooserTest {

    private static final KeyStroke ALT_D = KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.ALT_DOWN_MASK);

    /** A box that keeps the popup editor it is given, so that a test can click in it. */
    private static class Box extends KPopupBox {
        /**
         * Null until the facet gives the box an editor, and null again once uninstallFacet clears
         * it.
         */
        JComponent editor;

        @Override
        public void setPopupEditor(JComponent editor) {
            this.editor = editor;
            super.setPopupEditor(editor);
        }

        String shown() {
            // The box's first child is taken to be the label that shows its text.
            return ((JLabel) getComponent(0)).getText();
        }

        Action altD() {
            // The binding is looked up in the map for keys pressed while focus is inside the box;
            // null means Alt+D is not bound.
            Object key = getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).get(ALT_D);
            return key == null ? null : getActionMap().get(key);
        }
    }

    private static Date date(int year, int month, int day, int hour, int minute) {
        // Months count from zero, as the Calendar constants do; seconds and milliseconds are zero,
        // so the dates compare exactly.
        return new GregorianCalendar(year, month, day, hour, minute).getTime();
    }

    private static JButton button(Container container, String text) {
        // Depth-first in component order, returning the first button whose text matches, so a day
        // such as "1" finds the first button with that text.
        for (Component c : container.getComponents()) {
            if (c instanceof JButton && text.equals(((JButton) c).getText())) {
                return (JButton) c;
            }
            if (c instanceof Container) {
                JButton b = button((Container) c, text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    @Test
    public void boxShowsTheDateAndADayClickedGoesIntoData() {
        Data data = new Data(date(2026, Calendar.MARCH, 10, 14, 30));
        Box box = new Box();
        new VisualFacetCalendarChooser(data, box);
        // Only the date is shown, not the 14:30.
        assertEquals("Mar 10, 2026", box.shown());

        button(box.editor, "20").doClick();
        // The click changes the day and keeps the time of day.
        assertEquals(date(2026, Calendar.MARCH, 20, 14, 30), data.getContent());
        assertEquals("Mar 20, 2026", box.shown());

        data.setContent(date(2025, Calendar.JULY, 4, 0, 0));
        assertEquals("Jul 4, 2025", box.shown());
        // A String content is shown as it is, while a value that is neither a date nor text leaves
        // the box empty.
        data.setContent("Apr 2, 2026");
        assertEquals("Apr 2, 2026", box.shown());
        data.setContent(Integer.valueOf(5));
        assertEquals("", box.shown());
    }

    @Test
    public void altDPutsTodayAndATimestampStaysATimestamp() {
        Data data = new Data(new Timestamp(date(2020, Calendar.JANUARY, 1, 8, 0).getTime()));
        Box box = new Box();
        new VisualFacetCalendarChooser(data, box);
        // The bound action is called directly with a null event, so no key press is needed.
        box.altD().actionPerformed(null);
        assertTrue(data.getContent() instanceof Timestamp);
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        // Only the day is compared, so the time at which the action ran does not matter.
        assertEquals(day.format(new Date()), day.format(data.getContent()));

        button(box.editor, "1").doClick();
        // A day click on a Timestamp content also writes a Timestamp.
        assertTrue(data.getContent() instanceof Timestamp);
    }

    @Test
    public void constructorsBuildTheirFormatter() {
        Data data = new Data(null);
        // Styles of -1 are refused, and the message names the facet class.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> new VisualFacetCalendarChooser(data, new KPopupBox(), -1, -1));
        assertTrue(e.getMessage().contains(VisualFacetCalendarChooser.class.getName()));

        VisualFacetCalendarChooser styles = new VisualFacetCalendarChooser(data, new KPopupBox(),
                DateFormat.SHORT, DateFormat.SHORT, Locale.GERMANY);
        // The styles constructor takes the platform's pattern for those styles and that locale.
        assertEquals(((SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT,
                Locale.GERMANY)).toPattern(), styles.toPattern());
        assertEquals("dd/MM/yyyy", new VisualFacetCalendarChooser(data, new KPopupBox(), "dd/MM/yyyy").toPattern());

        // A shared format is used as it is, unless it is date-only: that one is cloned.
        DateFormatProxy shared = (DateFormatProxy) FormatDictionary.getInstance().getDateFormat("HH:mm");
        // The dictionary hands out one cached instance per pattern, so the next assertSame shows
        // the facet kept that instance instead of copying it.
        assertSame(shared, FormatDictionary.getInstance().getDateFormat("HH:mm"));
        assertSame(shared, new VisualFacetCalendarChooser(data, new KPopupBox(), "HH:mm", false).getFormat());
        DateFormatProxy sharedDate = (DateFormatProxy) FormatDictionary.getInstance().getDateFormat("dd/MM/yyyy");
        VisualFacetCalendarChooser cloned = new VisualFacetCalendarChooser(data, new KPopupBox(), "dd/MM/yyyy", false);
        assertNotSame(sharedDate, cloned.getFormat());
        // The clone keeps the pattern of the shared format.
        assertEquals("dd/MM/yyyy", cloned.toPattern());

        DateFormatProxy year = new DateFormatProxy("yyyy");
        // setFormatter replaces the format outright, and toPattern follows the new one.
        cloned.setFormatter(year);
        assertSame(year, cloned.getFormat());
        assertEquals("yyyy", cloned.toPattern());
    }

    @Test
    public void formatLabelFormatsDatesAndShowsOtherValues() {
        VisualFacetCalendarChooser facet = new VisualFacetCalendarChooser(new Data(null), new KPopupBox(), "dd/MM/yyyy");
        JLabel label = new JLabel("x");
        facet.formatLabel(label, date(2026, Calendar.DECEMBER, 17, 0, 0));
        assertEquals("17/12/2026", label.getText());
        // A value that is not a date is shown through its string form, and null empties the label.
        facet.formatLabel(label, 42);
        assertEquals("42", label.getText());
        facet.formatLabel(label, null);
        assertEquals("", label.getText());
    }

    @Test
    public void focusChangesTheBackgroundThroughTheAccessibleContext() {
        Box box = new Box();
        new VisualFacetCalendarChooser(new Data(null), box);
        Color background = box.getBackground();
        // Uses the helper from the BigDecimal test, which calls the box's focus listeners
        // directly.
        VisualFacetBigDecimalTest.focus(box, true);
        assertNotEquals(background, box.getBackground());
        VisualFacetBigDecimalTest.focus(box, false);
        assertEquals(background, box.getBackground());
    }

    @Test
    public void uninstallDetachesTheBox() {
        Data data = new Data(date(2026, Calendar.MARCH, 10, 0, 0));
        Box box = new Box();
        VisualFacetCalendarChooser facet = new VisualFacetCalendarChooser(data, box);
        facet.uninstallFacet();
        // uninstallFacet clears the selection, removes the popup editor and unbinds Alt+D; after
        // it, content changes and focus no longer reach the box.
        assertNull(box.getSelectedItem());
        assertNull(box.editor);
        assertNull(box.altD());
        data.setContent(date(2025, Calendar.JULY, 4, 0, 0));
        assertEquals("", box.shown());
        Color background = box.getBackground();
        VisualFacetBigDecimalTest.focus(box, true);
        assertEquals(background, box.getBackground());
    }
}
