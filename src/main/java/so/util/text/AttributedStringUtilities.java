package so.util.text;

import java.text.AttributedCharacterIterator;
import java.text.AttributedCharacterIterator.Attribute;

/**
 * Finds the runs of an attribute in an AttributedCharacterIterator. Each method leaves the
 * iterator's index where it found it.
 */
public final class AttributedStringUtilities {

    /**
     * A half-open run [runStart, runLimit). A runStart of -1 means there is no run.
     */
    public static class Range {
        private final int runStart;
        private final int runLimit;

        public Range(int runStart, int runLimit) {
            this.runStart = runStart;
            this.runLimit = runLimit;
        }

        public int getRunStart() {
            return runStart;
        }

        public int getRunLimit() {
            return runLimit;
        }
    }

    private AttributedStringUtilities() {
    }

    /**
     * @return the first index of the iterator where attr is set, or -1
     */
    public static int getRunStart(AttributedCharacterIterator iter, Attribute attr) {
        return nextRunStart(iter, attr, iter.getBeginIndex(), iter.getEndIndex());
    }

    /**
     * @return the first index in [begin, end) where attr is set, or -1
     */
    public static int getRunStart(AttributedCharacterIterator iter, Attribute attr, int begin, int end) {
        return nextRunStart(iter, attr, begin, end);
    }

    /**
     * @return the first index in [pos, end) where attr is set, or -1
     */
    public static int nextRunStart(AttributedCharacterIterator iter, Attribute attr, int pos, int end) {
        int index = iter.getIndex();
        int start = -1;
        for (int i = pos; i < end && start == -1; i++) {
            iter.setIndex(i);
            if (iter.getAttribute(attr) != null) {
                start = i;
            }
        }
        iter.setIndex(index);
        return start;
    }

    /**
     * @return the first run of attr in the iterator
     */
    public static Range getRun(AttributedCharacterIterator iter, Attribute attr) {
        return getRun(iter, attr, iter.getBeginIndex(), iter.getEndIndex());
    }

    /**
     * @return the first run of attr in [begin, end), its limit cut at end; where there is none,
     * start -1 and limit begin
     */
    public static Range getRun(AttributedCharacterIterator iter, Attribute attr, int begin, int end) {
        int start = getRunStart(iter, attr, begin, end);
        if (start == -1) {
            return new Range(-1, begin);
        }
        int index = iter.getIndex();
        iter.setIndex(start);
        int limit = Math.min(iter.getRunLimit(attr), end);
        iter.setIndex(index);
        return new Range(start, limit);
    }
}
