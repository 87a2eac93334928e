package so.kernel.client;

import java.text.Format;
import java.util.HashMap;
import java.util.Map;

import so.swing.i18n.format.DateFormatProxy;

/**
 * Formats shared by pattern, each made on first use.
 */
public final class FormatDictionary {

    private static final FormatDictionary INSTANCE = new FormatDictionary();

    private final Map<String, DateFormatProxy> dateFormats = new HashMap<>();

    private FormatDictionary() {
    }

    public static FormatDictionary getInstance() {
        return INSTANCE;
    }

    /**
     * @return the one DateFormatProxy shared for the pattern
     */
    public synchronized Format getDateFormat(String pattern) {
        return dateFormats.computeIfAbsent(pattern, DateFormatProxy::new);
    }
}
