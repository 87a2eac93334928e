/*
 * Checks that the combo box model keeps one CalendarValue as its selected item and copies each new
 * selection into that value's date, whether it is a Calendar, a Date, a text parsed with the
 * model's format, another CalendarValue or null, firing contentsChanged once per real change. A
 * second test checks which date patterns count as holding no time fields.
 */
package so.kernel.client.swing.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.Test;

import so.i18n.DateFormatFactory;
import so.swing.i18n.format.DateFormatProxy;
import so.swing.value.CalendarValue;

public class CalendarComboBoxModelTest {

    @Test
    public void selectedItemsBecomeTheValuesDate() {
        CalendarComboBoxModel model = new CalendarComboBoxModel(new DateFormatProxy("dd/MM/yyyy"));
        CalendarValue value = (CalendarValue) model.getSelectedItem();
        // A one-element array, since the anonymous listener can only capture an effectively final
        // local but must still count.
        int[] changes = {0};
        model.addListDataListener(new ListDataListener() {
            public void contentsChanged(ListDataEvent e) {
                changes[0]++;
            }

            public void intervalAdded(ListDataEvent e) {
            }

            public void intervalRemoved(ListDataEvent e) {
            }
        });
        // Before any selection the value has no date and its string form is empty.
        assertEquals("", value.toString());

        Calendar calendar = new GregorianCalendar(2026, Calendar.MAY, 3);
        model.setSelectedItem(calendar);
        assertEquals(calendar.getTime(), value.getDate());
        // This is the same instant as the Calendar just set, so no event is fired and the count
        // stays at 1.
        model.setSelectedItem(calendar.getTime());
        assertEquals(1, changes[0]);
        model.setSelectedItem("04/05/2026");
        assertEquals("04/05/2026", model.getSelectedItem().toString());
        model.setSelectedItem("not a date");
        assertNull(value.getDate());

        CalendarValue other = new CalendarValue(new DateFormatProxy("yyyy"));
        other.setDate(new Date(0));
        model.setSelectedItem(other);
        assertEquals(new Date(0), value.getDate());
        model.setSelectedItem(null);
        assertNull(value.getDate());
        // Five events: the Calendar, the text, the unparsable text, the other value and null; the
        // repeated Date fired none.
        assertEquals(5, changes[0]);
    }

    @Test
    public void onlyDatePatternsHaveNoTimeLetterOutsideQuotes() {
        assertTrue(DateFormatFactory.isOnlyDatePattern("dd/MM/yyyy"));
        // The a and t of 'at' sit inside quotes and are skipped; in the last pattern h and a stand
        // outside the quotes, so it fails.
        assertTrue(DateFormatFactory.isOnlyDatePattern("dd 'at' yyyy"));
        assertFalse(DateFormatFactory.isOnlyDatePattern("dd/MM/yyyy HH:mm"));
        assertFalse(DateFormatFactory.isOnlyDatePattern("h 'o''clock' a"));
    }
}
