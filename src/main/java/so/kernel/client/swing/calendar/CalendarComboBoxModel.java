package so.kernel.client.swing.calendar;

import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

import so.swing.i18n.format.DateFormatProxy;
import so.swing.value.CalendarValue;

/**
 * A combo box model whose selected item is always its one CalendarValue. Selecting a Date,
 * Calendar, String or CalendarValue sets that value's date; anything else empties it.
 */
public class CalendarComboBoxModel extends AbstractListModel<Object> implements ComboBoxModel<Object> {
    private static final long serialVersionUID = 1L;

    private final DateFormatProxy format;

    private final CalendarValue value;

    public CalendarComboBoxModel(DateFormatProxy format) {
        this.format = format;
        this.value = new CalendarValue(format);
        value.addChangeListener(e -> fireContentsChanged(this, -1, -1));
    }

    /**
     * A String is parsed by the format; one that does not parse empties the value.
     */
    @Override
    public void setSelectedItem(Object item) {
        Date date = null;
        if (item instanceof Date) {
            date = new Date(((Date) item).getTime());
        } else if (item instanceof Calendar) {
            date = ((Calendar) item).getTime();
        } else if (item instanceof String) {
            date = (Date) format.parseObject((String) item, new ParsePosition(0));
        } else if (item instanceof CalendarValue) {
            date = ((CalendarValue) item).getDate();
        }
        value.setDate(date);
    }

    @Override
    public Object getSelectedItem() {
        return value;
    }

    @Override
    public int getSize() {
        return 1;
    }

    @Override
    public Object getElementAt(int index) {
        return value;
    }
}
