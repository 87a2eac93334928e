/*
 * A plain Swing document that, when a TextPatternFormatter is set, passes each insertion through
 * it and applies the edits it reports. insertString builds the would-be text with the old prefix
 * and suffix marked READING and the new input marked INPUT. It asks the formatter for an
 * attributed iterator, then reads the REMOVED, INSERTED, MODIFIED and TRUNCATED markers to decide
 * what really goes in. Edits to text outside the input are applied through update only when
 * allowModifyNonInput is set; otherwise such inserts are dropped whole. remove is refused whenever
 * reformatting the shortened text would change it.
 */
package so.kernel.core.client.facets;

import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Set;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import so.kernel.core.format.TextPatternFormatter;
import so.util.nshaper.NumericalShape;
import so.util.nshaper.NumericalShapeProvider;
import so.util.text.AttributedStringUtilities;

public class TextAreaDocument extends PlainDocument implements NumericalShapeProvider {
    private static final long serialVersionUID = -2084504000750641281L;

    /**
     * Transient, so after deserialization it is null and both insertString and remove act like a
     * plain document.
     */
    private transient TextPatternFormatter pattern = null;

    /**
     * When false, an insertion that makes the formatter touch the prefix or suffix is dropped
     * rather than partly applied.
     */
    private boolean allowModifyNonInput = false;


    /**
     * allowModifyNonInput keeps its default of false here.
     */
    public TextAreaDocument(TextPatternFormatter pattern) {
        this.pattern = pattern;
    }

    public TextAreaDocument(TextPatternFormatter pattern, boolean allowModifyNonInput) {
        this.pattern = pattern;
        this.allowModifyNonInput = allowModifyNonInput;
    }

    /**
     * Sets the text pattern
     *
     * @param pattern the text pattern
     */
    public void setPattern(TextPatternFormatter pattern) {
        this.pattern = pattern;
    }

    public void setAllowModifyNonInput(boolean allowModifyNonInput) {
        this.allowModifyNonInput = allowModifyNonInput;
    }

    public boolean isAllowModifyNonInput() {
        return allowModifyNonInput;
    }

    /**
     * Gets texts NumericalShape instance
     *
     * @return the numerical shape instance
     */
    @Override
    public NumericalShape getNumericalShape() {
        // A document without a pattern has no numerical shape.
        return pattern == null ? null : pattern.getNumericalShape();
    }


    /**
     * Marks [begin, begin+len) with attr and returns the index after it, so calls can be chained
     * over adjacent ranges. A zero or negative len is skipped, because AttributedString rejects an
     * empty range, and begin is returned unchanged.
     */
    private int addAttribute(AttributedString text, AttributedCharacterIterator.Attribute attr, int begin, int len) {
        if (len > 0) {
            text.addAttribute(attr, true, begin, begin + len);
            begin += len;
        }
        return begin;
    }

    /**
     * Must be called with iter positioned at pos. It returns pos+1 while that index is still
     * inside the current attr run and below endIndex, so marked characters are handled one at a
     * time. It returns -1 if the run reaches endIndex, and otherwise the start of the next attr
     * run after pos.
     */
    private int nextRunStart(AttributedCharacterIterator iter,
                             AttributedCharacterIterator.Attribute attr,
                             int beginIndex, int endIndex, int pos) {
        int end = iter.getRunLimit(attr);
        if (++pos < Math.min(end, endIndex)) {
            return pos;
        } else if (end >= endIndex) {
            return -1;
        } else {
            return AttributedStringUtilities.nextRunStart(iter, attr, pos, endIndex);
        }
    }

    /**
     * Applies the formatter's markers inside [beginIndex, endIndex) directly to the document and
     * returns the updated offset shift. A marker at iterator index i touches document offset i -
     * beginIndex + diff, and diff grows or shrinks after each edit so later indexes stay aligned.
     */
    private int update(AttributeSet attributes, AttributedCharacterIterator iter,
                       int beginIndex, int endIndex, boolean hasRem, boolean hasIns,
                       boolean hasMod, boolean hasTrun, int diff) throws BadLocationException {
        iter.setIndex(beginIndex);
        int irem = hasRem ?
                AttributedStringUtilities.getRunStart(iter, TextPatternFormatter.REMOVED, beginIndex, endIndex) : -1;
        int iins = hasIns ?
                AttributedStringUtilities.getRunStart(iter, TextPatternFormatter.INSERTED, beginIndex, endIndex) : -1;
        int imod = hasMod ?
                AttributedStringUtilities.getRunStart(iter, TextPatternFormatter.MODIFIED, beginIndex, endIndex) : -1;
        int itrun = hasTrun ?
                AttributedStringUtilities.getRunStart(iter, TextPatternFormatter.TRUNCATED, beginIndex, endIndex) : -1;
        // Keeps the original end, because endIndex is cut back to the truncation point and the
        // final truncation must still remove up to the range end.
        int rangeEnd = endIndex;
        if (irem != -1 || iins != -1 || imod != -1 || itrun != -1) {
            if (itrun != -1) { // truncamento
                endIndex = itrun; // este é processado alguns passos adiante.
            }
            // Merges the three marker streams in index order. On a tie, a removal runs before an
            // insertion, and a modification runs before a removal.
            while (irem != -1 || iins != -1 || imod != -1) {

                if (iins >= 0 && (iins <= imod || imod < 0)) {
                    if (irem >= 0 && iins >= irem) {

                        if (irem < endIndex) {
                            iter.setIndex(irem);
                            // Example: beginIndex 0, diff 0, irem 3 removes document offset 3, and
                            // diff becomes -1, so a later marker at 5 maps to 4.
                            super.remove(irem - beginIndex + diff, 1);
                            diff--;
                            irem = nextRunStart(iter, TextPatternFormatter.REMOVED, beginIndex, endIndex, irem);
                        } else {
                            break;
                        }
                    } else if (iins < endIndex) {
                        iter.setIndex(iins);
                        String s = iter.getAttribute(TextPatternFormatter.INSERTED).toString();
                        // The INSERTED value is new text placed before the marked character, so
                        // the character itself stays.
                        super.insertString(iins - beginIndex + diff, s, attributes);
                        diff += s.length();
                        iins = nextRunStart(iter, TextPatternFormatter.INSERTED, beginIndex, endIndex, iins);
                    } else {
                        break;
                    }

                } else if (imod >= 0 && (irem >= imod || irem < 0)) {

                    if (imod < endIndex) {
                        iter.setIndex(imod);
                        String s = iter.getAttribute(TextPatternFormatter.MODIFIED).toString();
                        // A modification is a one-character remove followed by inserting the
                        // replacement at the same offset; the net shift is the replacement length
                        // minus one.
                        super.remove(imod - beginIndex + diff, 1); // modified chars
                        super.insertString(imod - beginIndex + diff, s, attributes);
                        diff += s.length() - 1; // '-1' == remove
                        imod = nextRunStart(iter, TextPatternFormatter.MODIFIED, beginIndex, endIndex, imod);
                    } else {
                        break;
                    }

                } else {
                    // Only reached with irem >= 0, since the other two branches cover every case
                    // where irem is -1.
                    if (irem < endIndex) {
                        iter.setIndex(irem);
                        super.remove(irem - beginIndex + diff, 1); // removed chars
                        diff--;
                        irem = nextRunStart(iter, TextPatternFormatter.REMOVED, beginIndex, endIndex, irem);
                    } else {
                        break;
                    }
                }
            }

            // truncate marcado para remover texto
            if (itrun != -1) { // truncamento
                // Everything from the truncation point to the end of the range is removed.
                int len = rangeEnd - itrun;
                // remove text from the logical end position till end of range
                super.remove(itrun - beginIndex + diff, len);
                // Keeps diff consistent for the caller even after the trailing part is gone.
                diff -= len;
            }

        }
        return diff;
    }

    /**
     * True if any marker the formatter produced starts within [beginIndex, endIndex); used to
     * detect edits that would touch the prefix or suffix.
     */
    private boolean isModifiedRange(AttributedCharacterIterator iter, int beginIndex, int endIndex,
                                    boolean hasRem, boolean hasIns, boolean hasMod, boolean hasTrun) {
        return (hasRem && AttributedStringUtilities.getRunStart(iter, TextPatternFormatter.REMOVED, beginIndex, endIndex) != -1) ||
                (hasIns && AttributedStringUtilities.getRunStart(iter, TextPatternFormatter.INSERTED, beginIndex, endIndex) != -1) ||
                (hasMod && AttributedStringUtilities.getRunStart(iter, TextPatternFormatter.MODIFIED, beginIndex, endIndex) != -1) ||
                (hasTrun && AttributedStringUtilities.getRunStart(iter, TextPatternFormatter.TRUNCATED, beginIndex, endIndex) != -1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void insertString(int offs, String inserted, AttributeSet attributes) throws BadLocationException {
        if (pattern != null) {
            // ajustar conteúdo com a entrada do usuário
            if (inserted == null || inserted.isEmpty()) {
                // A null or empty insertion is ignored while a pattern is set.
                return;
            }

            String currentText = getText(0, getLength());

            // With no existing text there is no prefix or suffix to protect, so the whole input is
            // just formatted and inserted, or dropped if formatting yields nothing.
            if (currentText.isEmpty()) {
                String res = pattern.formatString(inserted);
                if (!res.isEmpty()) {
                    super.insertString(offs, res, attributes);
                }
            } else {
                StringBuilder sb = new StringBuilder(currentText.substring(0, offs));
                sb.append(inserted);
                sb.append(currentText.substring(offs));
                String targetStr = sb.toString();

                // Example: current "abc", offs 1, inserted "XY" gives "aXYbc", with READING [0,1),
                // INPUT [1,3) and READING [3,5), and hasSuffix true.
                AttributedString text = new AttributedString(targetStr);
                int begin = 0;
                begin = addAttribute(text, TextPatternFormatter.READING, begin, offs);
                begin = addAttribute(text, TextPatternFormatter.INPUT, begin, inserted.length());
                int end = addAttribute(text, TextPatternFormatter.READING, begin, targetStr.length() - begin);
                boolean hasSuffix = (begin < end);

                AttributedCharacterIterator iter = pattern.formatToCharacterIterator(text.getIterator());

                Set<AttributedCharacterIterator.Attribute> allAttrs = iter.getAllAttributeKeys();
                boolean hasRem = allAttrs.contains(TextPatternFormatter.REMOVED);
                boolean hasIns = allAttrs.contains(TextPatternFormatter.INSERTED);
                boolean hasMod = allAttrs.contains(TextPatternFormatter.MODIFIED);
                boolean hasTrun = allAttrs.contains(TextPatternFormatter.TRUNCATED);

                // The formatter asked for no change, so the raw input is accepted.
                if (!hasIns && !hasRem && !hasMod && !hasTrun) {
                    super.insertString(offs, inserted, attributes);
                    return;
                }
                iter.setIndex(iter.getBeginIndex());
                // Locates the input and the READING runs on either side of it; a start of -1 is
                // treated below as no such run.
                AttributedStringUtilities.Range inputRun = AttributedStringUtilities.getRun(iter, TextPatternFormatter.INPUT);
                int inputStart = inputRun.getRunStart();
                int inputLimit = inputRun.getRunLimit();

                AttributedStringUtilities.Range beforeInputRun = AttributedStringUtilities.getRun(iter, TextPatternFormatter.READING,
                        iter.getBeginIndex(), inputStart);
                int beforeStart = beforeInputRun.getRunStart();
                int beforeLimit = beforeInputRun.getRunLimit();

                AttributedStringUtilities.Range afterInputRun = AttributedStringUtilities.getRun(iter, TextPatternFormatter.READING,
                        inputLimit, iter.getEndIndex());
                int afterStart = afterInputRun.getRunStart();
                int afterLimit = afterInputRun.getRunLimit();

                // Inserção de novos caracteres não aprovados
                if (!hasIns && !hasRem && !hasMod) {
                    // Não permitir alteração no texto não editável
                    if (!allowModifyNonInput && afterStart != -1) {
                        return;
                    }

                    // Cortar o conteúdo de acordo com o formato
                    int itrun = AttributedStringUtilities.getRunStart(iter, TextPatternFormatter.TRUNCATED);
                    // Truncation inside the input drops the old suffix and keeps only the leading
                    // input. Example: inputStart 2, itrun 5, inserted "12345" inserts "123".
                    if (itrun >= inputStart && itrun < inputLimit) {
                        if (afterStart != -1) {
                            super.remove(offs, afterLimit - afterStart);
                        }
                        String s = inserted.substring(0, itrun - inputStart);
                        if (!s.isEmpty()) {
                            super.insertString(offs, s, attributes);
                        }
                        return;
                    } else if (itrun >= inputLimit) {
                        // The truncation falls at or after the input, so the suffix is cut from
                        // that point and the input goes in whole.
                        int afterOff = itrun - afterStart;
                        // The suffix is cut before the input goes in, because its document offsets
                        // are measured from offs while the input is not yet there. Example:
                        // afterStart 4, itrun 6, afterLimit 9 removes 3 characters at offs+2.
                        super.remove(offs + afterOff, afterLimit - itrun);
                        super.insertString(offs, inserted, attributes);
                    } else if (allowModifyNonInput) {
                        // Remover todo texto seguindo a posição de truncagem (truncar antes do valor anterior a posição de corte)
                        int truncatePos = itrun - beforeStart;
                        // Offsets here are relative to the prefix, and the input is never inserted
                        // in this case.
                        super.remove(truncatePos, currentText.length() - truncatePos);
                    }
                    // Every truncation-only case ends here without reaching the general path.
                    return;
                } else if (!allowModifyNonInput) {
                    // Não é permitido que prefixo ou sufixo seja alterado, apenas inserido caracteres
                    if (beforeStart != -1 && isModifiedRange(iter, beforeStart, beforeLimit, hasRem, hasIns, hasMod, hasTrun)) {
                        // Any marker in the prefix or suffix rejects the entire insertion, not
                        // just the offending part.
                        return;
                    }
                    // Já que não podemos modificar sufixo vamos abortar...
                    if (afterStart != -1 && isModifiedRange(iter, afterStart, afterLimit, hasRem, hasIns, hasMod, hasTrun)) {
                        return;
                    }
                }

                // Agora as marcações de modificação e truncamento.
                iter.setIndex(inputStart);
                int irem = hasRem ? AttributedStringUtilities.getRunStart(
                        iter, TextPatternFormatter.REMOVED, inputStart, inputLimit) : -1;
                int iins = hasIns ? AttributedStringUtilities.getRunStart(
                        iter, TextPatternFormatter.INSERTED, inputStart, inputLimit) : -1;
                int imod = hasMod ? AttributedStringUtilities.getRunStart(
                        iter, TextPatternFormatter.MODIFIED, inputStart, inputLimit) : -1;
                int itrun = hasTrun ? AttributedStringUtilities.getRunStart(
                        iter, TextPatternFormatter.TRUNCATED, inputStart, inputLimit) : -1;
                // Markers exist only outside the input, so the input goes in unchanged.
                if (irem == -1 && iins == -1 && imod == -1 && itrun == -1) {
                    super.insertString(offs, inserted, attributes);
                } else {
                    sb.setLength(0);
                    // Characters from the truncation point on are left out of the rebuilt input.
                    int toIndex = itrun == -1 ? inputLimit : itrun;
                    char ch = iter.current();
                    while (iter.getIndex() < toIndex) {
                        // Rebuilds the input: REMOVED characters are skipped, an INSERTED value
                        // goes before its character, and a MODIFIED value replaces it. Example:
                        // input "ab" with 'a' MODIFIED to "A" and 'b' INSERTED "-" becomes "A-b".
                        if (iter.getAttribute(TextPatternFormatter.REMOVED) == null) {
                            Object o = iter.getAttribute(TextPatternFormatter.INSERTED);
                            if (o != null) {
                                sb.append(o);
                            }
                            o = iter.getAttribute(TextPatternFormatter.MODIFIED);
                            if (o != null) {
                                sb.append(o);
                            } else {
                                sb.append(ch);
                            }
                        }
                        ch = iter.next();
                    }
                    inserted = sb.toString();
                    if (!inserted.isEmpty()) {
                        super.insertString(offs, inserted, attributes);
                    }
                }

                // Se permitido modificar prefixo ou sufixo
                if (allowModifyNonInput) {
                    // The prefix is updated first so its length change can shift where the suffix
                    // sits.
                    int diff = 0;
                    // Aplicar atributos para conteúdo anterior
                    if (beforeStart != -1) {
                        diff = update(attributes, iter, beforeStart, beforeLimit, hasRem, hasIns, hasMod, hasTrun, diff);
                    }
                    // Aplicar atributos para conteúdo após
                    if (hasSuffix) {
                        // The shift maps suffix index afterStart to its document offset after the
                        // prefix edits and the inserted text. Example: beforeLimit 2, prefix diff
                        // -1, inserted "x" gives 2, so afterStart maps to offset 2.
                        update(attributes, iter, afterStart, afterLimit, hasRem, hasIns, hasMod, hasTrun, beforeLimit + diff + inserted.length());
                    }
                }
            }
        } else {
            super.insertString(offs, inserted, attributes);
        }
    }

    @Override
    public void remove(int offs, int len)
            throws BadLocationException {
        // The check is done only when the pattern reports a positive getLineCharsNumber; otherwise
        // removal is unrestricted.
        if (pattern != null && pattern.getLineCharsNumber() > 0) {
            String currentText = getText(0, getLength());
            currentText = currentText.substring(0, offs) + currentText.substring(offs + len);
            String formatted = pattern.formatString(currentText);
            // If the shortened text is not already in formatted form, the removal is silently
            // ignored and the document is left as it was.
            if (!formatted.equals(currentText)) {
                return;
            }
        }
        super.remove(offs, len);
    }
}
