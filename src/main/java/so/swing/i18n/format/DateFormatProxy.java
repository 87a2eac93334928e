/*
 * A Format that hands formatting and parsing on to one SimpleDateFormat, made from a pattern or
 * from DateFormat's style factories, with a null locale standing for the default one.
 * FormatDictionary shares one proxy per pattern, and clone gives a copy with its own
 * SimpleDateFormat.
 */
package so.swing.i18n.format;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Objects;

/**
 * A Format that hands dates on to a SimpleDateFormat. A null locale is the default locale.
 */
public class DateFormatProxy extends Format {
    private static final long serialVersionUID = 1L;

    private SimpleDateFormat dateFormat;

    public DateFormatProxy(String pattern) {
        this(pattern, null);
    }

    public DateFormatProxy(String pattern, Locale locale) {
        this(new SimpleDateFormat(pattern, Objects.requireNonNullElse(locale, Locale.getDefault())));
    }

    private DateFormatProxy(DateFormat dateFormat) {
        // The DateFormat that the style factories return must be a SimpleDateFormat for this cast.
        this.dateFormat = (SimpleDateFormat) dateFormat;
    }

    public static DateFormatProxy getDateInstance(int style, Locale locale) {
        return new DateFormatProxy(DateFormat.getDateInstance(style,
                Objects.requireNonNullElse(locale, Locale.getDefault())));
    }

    public static DateFormatProxy getTimeInstance(int style, Locale locale) {
        return new DateFormatProxy(DateFormat.getTimeInstance(style,
                Objects.requireNonNullElse(locale, Locale.getDefault())));
    }

    public static DateFormatProxy getDateTimeInstance(int dateStyle, int timeStyle, Locale locale) {
        return new DateFormatProxy(DateFormat.getDateTimeInstance(dateStyle, timeStyle,
                Objects.requireNonNullElse(locale, Locale.getDefault())));
    }

    public SimpleDateFormat getDateFormat() {
        return dateFormat;
    }

    public String toPattern() {
        return dateFormat.toPattern();
    }

    @Override
    public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
        return dateFormat.format(obj, toAppendTo, pos);
    }

    @Override
    public Object parseObject(String source, ParsePosition pos) {
        // On text that does not parse, this returns null and leaves pos's index where it was;
        // CalendarComboBoxModel then sets null and so empties its value.
        return dateFormat.parseObject(source, pos);
    }

    @Override
    public Object clone() {
        DateFormatProxy clone = (DateFormatProxy) super.clone();
        // super.clone copies only the reference, so the SimpleDateFormat is cloned too and the
        // copy does not share its mutable state.
        clone.dateFormat = (SimpleDateFormat) dateFormat.clone();
        return clone;
    }
}
