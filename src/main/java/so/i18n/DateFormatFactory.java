package so.i18n;

/**
 * Tells what a SimpleDateFormat pattern holds.
 */
public final class DateFormatFactory {

    private static final String TIME_LETTERS = "HkKhmsSa";

    private DateFormatFactory() {
    }

    /**
     * @return true when the pattern holds no time-of-day letter outside quotes
     */
    public static boolean isOnlyDatePattern(String pattern) {
        boolean quoted = false;
        for (char c : pattern.toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && TIME_LETTERS.indexOf(c) >= 0) {
                return false;
            }
        }
        return true;
    }
}
