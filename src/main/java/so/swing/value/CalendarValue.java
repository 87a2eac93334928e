package so.swing.value;

import java.text.Format;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A date, empty when null, that tells its listeners when it really changes. It shows itself
 * through the Format it was made with.
 */
public class CalendarValue {

    private final Format format;

    private final List<ChangeListener> listeners = new ArrayList<>();

    private Date date;

    public CalendarValue(Format format) {
        this.format = format;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        if (Objects.equals(this.date, date)) {
            return;
        }
        this.date = date;
        ChangeEvent event = new ChangeEvent(this);
        for (ChangeListener listener : listeners) {
            listener.stateChanged(event);
        }
    }

    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public String toString() {
        return date == null ? "" : format.format(date);
    }
}
