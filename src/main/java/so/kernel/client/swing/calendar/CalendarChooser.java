/*
 * Popup grid of one month's days over a CalendarValue. The month field is the only view state:
 * showValue resets it from the value, the arrow buttons shift it, and showMonth rebuilds the title
 * and day buttons from it each time. A clicked day writes the value, and the value's listener then
 * calls showValue, which returns the grid to the picked date's month.
 */
package so.kernel.client.swing.calendar;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import so.swing.value.CalendarValue;

/**
 * Popup editor of a CalendarValue: the month of its date (today's when empty), buttons for the
 * previous and next month, and one button a day. A day clicked becomes the value's date, its time
 * of day kept.
 */
public class CalendarChooser extends JPanel {
    private static final long serialVersionUID = 1L;

    private final CalendarValue value;

    private final Calendar month = Calendar.getInstance();

    private final JLabel title = new JLabel("", SwingConstants.CENTER);

    private final JPanel days = new JPanel(new GridLayout(0, 7));

    public CalendarChooser(CalendarValue value) {
        super(new BorderLayout());
        this.value = value;
        JButton previous = new JButton("<");
        previous.addActionListener(e -> moveMonth(-1));
        JButton next = new JButton(">");
        next.addActionListener(e -> moveMonth(1));
        JPanel header = new JPanel(new BorderLayout());
        header.add(previous, BorderLayout.WEST);
        header.add(title, BorderLayout.CENTER);
        header.add(next, BorderLayout.EAST);
        add(header, BorderLayout.NORTH);
        add(days, BorderLayout.CENTER);
        // Any change of the value, whether from this panel or from elsewhere, shows its month
        // again; the arrow buttons move only the view and leave the value alone.
        value.addChangeListener(e -> showValue());
        showValue();
    }

    private void showValue() {
        month.setTime(value.getDate() == null ? new Date() : value.getDate());
        showMonth();
    }

    private void moveMonth(int amount) {
        month.add(Calendar.MONTH, amount);
        showMonth();
    }

    private void showMonth() {
        title.setText(new SimpleDateFormat("MMMM yyyy").format(month.getTime()));
        days.removeAll();
        Calendar first = (Calendar) month.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // Empty cells before day 1 put each day under its weekday: a month starting on a Wednesday
        // (4) with weeks starting on Sunday (1) gives (4 - 1 + 7) % 7 = 3, and the + 7 keeps a
        // Sunday start in a Monday week at (1 - 2 + 7) % 7 = 6.
        int blanks = (first.get(Calendar.DAY_OF_WEEK) - first.getFirstDayOfWeek() + 7) % 7;
        for (int i = 0; i < blanks; i++) {
            days.add(new JLabel());
        }
        for (int day = 1; day <= month.getActualMaximum(Calendar.DAY_OF_MONTH); day++) {
            final int picked = day;
            JButton button = new JButton(String.valueOf(day));
            button.addActionListener(e -> pick(picked));
            days.add(button);
        }
        days.revalidate();
        days.repaint();
    }

    private void pick(int day) {
        // Cloned from the shown month, so the new date keeps that month's time of day, which is
        // the value's own unless the month came from today.
        Calendar date = (Calendar) month.clone();
        date.set(Calendar.DAY_OF_MONTH, day);
        value.setDate(date.getTime());
    }
}
