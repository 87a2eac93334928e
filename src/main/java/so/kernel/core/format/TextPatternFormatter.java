package so.kernel.core.format;

import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Arrays;

import so.util.nshaper.NumericalShape;

/**
 * Formats text against a pattern, one char a position: '#' a digit, '?' a letter, 'A' a letter or
 * digit, 'U' a letter made upper-case, 'L' a letter made lower-case, '*' any char but a line break.
 * Any other char, a line break included, is a literal, inserted where the text lacks it.
 */
public class TextPatternFormatter extends Format {
    private static final long serialVersionUID = 1L;

    /** A char that fits no pattern position and is left out (Boolean.TRUE). */
    public static final AttributedCharacterIterator.Attribute REMOVED = new Field("removed");
    /** The literals inserted before a char (a String). */
    public static final AttributedCharacterIterator.Attribute INSERTED = new Field("inserted");
    /** The char that replaces a char whose case is changed (a String). */
    public static final AttributedCharacterIterator.Attribute MODIFIED = new Field("modified");
    /** A char past the pattern's end (Boolean.TRUE). */
    public static final AttributedCharacterIterator.Attribute TRUNCATED = new Field("truncated");
    /** Text that was there before an edit. */
    public static final AttributedCharacterIterator.Attribute READING = new Field("reading");
    /** Text that an edit brings. */
    public static final AttributedCharacterIterator.Attribute INPUT = new Field("input");

    private static final String CLASSES = "#?AUL*";

    public enum CharStatus {
        CORRECT, MODIFY, TRUNCATED, WRONG
    }

    /**
     * How a text lines up against the pattern, char by char.
     */
    public interface Result {
        String getOriginal();

        String getResult();

        boolean isAllCorrect();

        CharStatus getCharStatus(int origPos);

        /**
         * @return the number of literals inserted before the char
         */
        int insertedBefore(int origPos);

        char getModifiedChar(int origPos);
    }

    private static class Field extends Format.Field {
        private static final long serialVersionUID = 1L;

        Field(String name) {
            super(name);
        }
    }

    private final String pattern;
    private final NumericalShape shape;

    public TextPatternFormatter(String pattern) {
        this(pattern, null);
    }

    public TextPatternFormatter(String pattern, NumericalShape shape) {
        this.pattern = pattern;
        this.shape = shape;
    }

    /**
     * @return the pattern's length
     */
    public int getCharCount() {
        return pattern.length();
    }

    /**
     * @return the length of the pattern's first line when it holds a line break, else 0
     */
    public int getLineCharsNumber() {
        return Math.max(pattern.indexOf('\n'), 0);
    }

    public NumericalShape getNumericalShape() {
        return shape;
    }

    /**
     * @return the text with the literals inserted, the case changes made, and the chars that do
     * not fit or pass the pattern's end left out
     */
    public String formatString(String text) {
        return check(text).getResult();
    }

    public Result check(String text) {
        return new Alignment(text);
    }

    @Override
    public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
        return toAppendTo.append(formatString(String.valueOf(obj)));
    }

    /**
     * Marks the chars of an AttributedCharacterIterator as they line up against the pattern. The
     * text and its own attributes stay; REMOVED, TRUNCATED, INSERTED and MODIFIED are added.
     */
    @Override
    public AttributedCharacterIterator formatToCharacterIterator(Object obj) {
        AttributedCharacterIterator source = (AttributedCharacterIterator) obj;
        StringBuilder sb = new StringBuilder();
        for (char c = source.first(); c != AttributedCharacterIterator.DONE; c = source.next()) {
            sb.append(c);
        }
        AttributedString text = new AttributedString(source);
        Alignment alignment = new Alignment(sb.toString());
        for (int i = 0; i < sb.length(); i++) {
            if (alignment.inserted[i] != null) {
                text.addAttribute(INSERTED, alignment.inserted[i], i, i + 1);
            }
            switch (alignment.status[i]) {
                case MODIFY:
                    text.addAttribute(MODIFIED, String.valueOf(alignment.chars[i]), i, i + 1);
                    break;
                case WRONG:
                    text.addAttribute(REMOVED, Boolean.TRUE, i, i + 1);
                    break;
                case TRUNCATED:
                    text.addAttribute(TRUNCATED, Boolean.TRUE, i, i + 1);
                    break;
                default:
                    break;
            }
        }
        return text.getIterator();
    }

    @Override
    public Object parseObject(String source, ParsePosition pos) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * @return the char that c becomes on pattern char p, or -1 when c does not fit
     */
    private static int fit(char p, char c) {
        switch (p) {
            case '#':
                return Character.isDigit(c) ? c : -1;
            case '?':
                return Character.isLetter(c) ? c : -1;
            case 'A':
                return Character.isLetterOrDigit(c) ? c : -1;
            case 'U':
                return Character.isLetter(c) ? Character.toUpperCase(c) : -1;
            case 'L':
                return Character.isLetter(c) ? Character.toLowerCase(c) : -1;
            case '*':
                return c != '\n' && c != '\r' ? c : -1;
            default:
                return p == c ? c : -1;
        }
    }

    /**
     * One pass over the text from pattern position 0. A char on a literal that it is not gets the
     * literals up to the next class position inserted before it. A char that fits is CORRECT, or
     * MODIFY when its case changes, and moves the position on; one that does not fit is WRONG and
     * the position stays. From the pattern's end on, every char is TRUNCATED.
     */
    private final class Alignment implements Result {
        private final String original;
        private final CharStatus[] status;
        private final String[] inserted;
        private final char[] chars;
        private final StringBuilder result = new StringBuilder();

        Alignment(String original) {
            this.original = original;
            int n = original.length();
            int length = pattern.length();
            status = new CharStatus[n];
            inserted = new String[n];
            chars = original.toCharArray();
            int pos = 0;
            for (int i = 0; i < n; i++) {
                char c = chars[i];
                if (pos < length && CLASSES.indexOf(pattern.charAt(pos)) < 0 && pattern.charAt(pos) != c) {
                    int next = pos;
                    while (next < length && CLASSES.indexOf(pattern.charAt(next)) < 0) {
                        next++;
                    }
                    if (next < length) {
                        inserted[i] = pattern.substring(pos, next);
                        result.append(inserted[i]);
                    }
                    pos = next;
                }
                if (pos >= length) {
                    Arrays.fill(status, i, n, CharStatus.TRUNCATED);
                    break;
                }
                int fit = fit(pattern.charAt(pos), c);
                if (fit < 0) {
                    status[i] = CharStatus.WRONG;
                } else {
                    status[i] = fit == c ? CharStatus.CORRECT : CharStatus.MODIFY;
                    chars[i] = (char) fit;
                    result.append(chars[i]);
                    pos++;
                }
            }
        }

        public String getOriginal() {
            return original;
        }

        public String getResult() {
            return result.toString();
        }

        public boolean isAllCorrect() {
            for (CharStatus s : status) {
                if (s != CharStatus.CORRECT) {
                    return false;
                }
            }
            return true;
        }

        public CharStatus getCharStatus(int origPos) {
            return status[origPos];
        }

        public int insertedBefore(int origPos) {
            return inserted[origPos] == null ? 0 : inserted[origPos].length();
        }

        public char getModifiedChar(int origPos) {
            return chars[origPos];
        }
    }
}
