/*
 * Filters edits to a plain text document against a TextPatternFormatter and colours the text by
 * how each character checks out: yellow for characters the formatter would change, light grey for
 * wrong or truncated ones, red for restricted ones. The constructor installs the filter, document,
 * caret listener and highlighter on the component. Every remove and each accepted insert or
 * replace passes the whole text to analize, which rebuilds the highlight set kept in tags. Inserts
 * and replacements are first trimmed by tryInsertString or tryReplace, which refuse them by
 * returning null. When a selection overlaps highlights, caretUpdate cuts them out of the selected
 * range, recording the pieces in caret so rollbackCaret can restore them on the next caret move.
 */
package so.kernel.core.client.facets;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.DefaultHighlighter.DefaultHighlightPainter;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;
import javax.swing.text.Highlighter.Highlight;
import javax.swing.text.Highlighter.HighlightPainter;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

import so.kernel.core.DataField;
import so.kernel.core.format.TextPatternFormatter;
import so.kernel.core.format.TextPatternFormatter.CharStatus;
import so.kernel.core.format.TextPatternFormatter.Result;

public class HighlightDocumentFilter extends DocumentFilter
    implements CaretListener {
  /**
   * Text of the field's original content; an insert that reproduces it exactly skips formatting
   * and character stripping.
   */
  private final String original;
  private final PlainDocument document;
  private final TextPatternFormatter formatter;
  private final DefaultHighlighter highlighter;
  /**
   * Painters chosen per run in analize: wrong (red) for restricted characters, unavailable (grey)
   * for WRONG or TRUNCATED, modified (yellow) for MODIFY.
   */
  private final HighlightPainter wrong;
  private final HighlightPainter unavailable;
  private final HighlightPainter modified;

  /**
   * Result used when no formatter is set: every character is CORRECT and the text is unchanged, so
   * analize adds no highlights. getModifiedChar is not reached on that path, since tryInsertString
   * and tryReplace return early without a formatter.
   */
  private static class Correct implements Result {
    private final String original;

    Correct(String original) {
      this.original = original;
    }

    public String getOriginal() {
      return original;
    }

    public String getResult() {
      return original;
    }

    public boolean isAllCorrect() {
      return true;
    }

    public CharStatus getCharStatus(int origPos) {
      return CharStatus.CORRECT;
    }

    public int insertedBefore(int origPos) {
      return 0;
    }

    public char getModifiedChar(int origPos) {
      throw new UnsupportedOperationException("Not supported yet.");
    }
  }

  /**
   * Range [begin, end) and painter of one highlight, kept so it can be split around a selection
   * and later re-added whole.
   */
  private static class State {
    final int begin, end;
    final HighlightPainter painter;

    State(int begin, int end, HighlightPainter painter) {
      this.begin = begin;
      this.end = end;
      this.painter = painter;
    }
  }

  /**
   * tags maps each live highlighter tag to its range. caret records splits made for the selection:
   * the tags of pieces added by split, plus each original State keyed by itself, which
   * rollbackCaret tells apart with instanceof.
   */
  private final Map<Object, State> tags = new HashMap<>();
  private final Map<Object, State> caret = new HashMap<>();

  public HighlightDocumentFilter(JTextComponent component,
                                 TextPatternFormatter formatter, DataField data) {
    this(component, new PlainDocument(), formatter, data, new DefaultHighlighter());
  }

  public HighlightDocumentFilter(JTextComponent component,
                                 PlainDocument document,
                                 TextPatternFormatter formatter,
                                 DataField data,
                                 DefaultHighlighter highlighter) {
    this.formatter = formatter;
    this.document = document;
    this.highlighter = highlighter;
    // This installs the filter, caret listener and highlighter, and attaches the document to the
    // component.
    document.setDocumentFilter(this);
    component.setDocument(document);
    component.addCaretListener(this);
    component.setHighlighter(highlighter);
    Object content = data.getOriginalContent();
    // Null or non-String content becomes an empty string.
    original = (content instanceof String) ? content.toString() : "";

    wrong = new DefaultHighlightPainter(Color.RED);
    unavailable = new DefaultHighlightPainter(Color.LIGHT_GRAY);
    modified = new DefaultHighlightPainter(Color.YELLOW);
  }

  public PlainDocument getDocument() {
    return document;
  }

  /**
   * Возвращает true для вставляемых символов, которые должны быть
   * принудительно выделены
   * @param c
   * @return
   */
  protected boolean isRestricted(char c) {
    // The default restricts nothing, so the red runs in analize and the stripping in insertString
    // have no effect unless this is overridden.
    return false;
  }

  /**
   * Возвращает строку с удаленными символами, для которых isRestricted возвращает true.
   * @param str
   * @see #isRestricted
   * @return
   */
  protected String restrict(String str) {
    // Called by tryInsertString and tryReplace before checking; the default returns the text
    // unchanged.
    return str;
  }

  /**
   * Removes only the highlights this filter added and recorded, leaving any others in the
   * highlighter.
   */
  private void removeTags() {
    for (Object tag : tags.keySet())
      highlighter.removeHighlight(tag);
    tags.clear();
  }

  /**
   * Receives one coloured run [begin, end) and its value; it may throw because adding a highlight
   * fails on bad offsets.
   */
  public interface Consumer2<P> {
    void apply(int begin, int end, P value) throws BadLocationException;
  }

  /**
   * Walks the checked text once, grouping neighbouring characters with the same painter into runs
   * and passing each coloured run to consumer. A restricted character starts a new run, and so
   * does the first unrestricted one after it. For statuses CORRECT, CORRECT, MODIFY, MODIFY, WRONG
   * the calls are (2, 4, modified) and (4, 5, unavailable); CORRECT runs are skipped because their
   * painter is null.
   */
  private void analize(Result checked, Consumer2<HighlightPainter> consumer) throws BadLocationException {
    String original = checked.getOriginal();
    int originalLen = original.length();
    int lastStatePos = -1; //начало текущей пачки
    CharStatus lastState = CharStatus.CORRECT; //текущий статус
    HighlightPainter currentHP = null; //текущий Painter

    boolean lastRestricted = false;
    for (int i = 0; i < originalLen; i++) {
      char ch = original.charAt(i);
      if (isRestricted(ch)) {
        if (!lastRestricted) {
          if (currentHP != null) //применяем
          {
            consumer.apply(lastStatePos, i, currentHP);
          }
          currentHP = wrong;
          lastStatePos = i;
          lastRestricted = true; //не смотрим больше на старое значение
          lastState = CharStatus.CORRECT;
        }
      }
      else {
        CharStatus state = checked.getCharStatus(i);
        if (lastRestricted || state != lastState) {
          if (currentHP != null) //применяем
          {
            consumer.apply(lastStatePos, i, currentHP);
          }
          lastStatePos = i;
          lastRestricted = false;
          lastState = state;
          switch (state) {
            case CORRECT:
              currentHP = null;
              break;
            case MODIFY:
              currentHP = modified;
              break;
            case TRUNCATED:
            case WRONG:
              currentHP = unavailable;
              break;
            default:
              throw new AssertionError();
          }

        }
      }
    }
    // Flushes the run still open at the end of the text.
    if (currentHP != null)
      consumer.apply(lastStatePos, originalLen, currentHP);
  }

  /**
   * Rebuilds all highlights for str from scratch and forgets pending selection splits, whose
   * offsets belong to the old text.
   */
  private void analize(String str) throws BadLocationException {
    removeTags();
    caret.clear();

    Result checked;
    if (formatter != null)
      checked = formatter.check(str);
    else
      checked = new Correct(str);
    // Taken after removeTags and before new tags are added, so it holds only highlights this
    // filter does not own; those are re-applied through analizeCaret so the new tags don't cover
    // them.
    final Highlight[] highlights = highlighter.getHighlights();
    // Each run becomes a highlighter tag recorded with its range so analizeCaret can split it
    // later.
    analize(checked, new Consumer2<HighlightPainter>() {
      public void apply(int begin, int end, HighlightPainter painter) throws BadLocationException {
        Object tag = highlighter.addHighlight(begin, end, painter);
        tags.put(tag, new State(begin, end, painter));
      }
    });
    if (!tags.isEmpty() && (highlights != null && highlights.length > 0))
      analizeCaret(highlights);
  }

  private void analizeCaret(Highlight[] highlights) {
    for (int i = 0; i < highlights.length; i++) {
      Highlight highlight = highlights[i];
      // Red and grey highlights are skipped; only other painters' ranges cut the tags.
      if (highlight.getPainter() != unavailable
          && highlight.getPainter() != wrong)
        analizeCaret(highlight.getStartOffset(), highlight.getEndOffset());
    }
  }

  /**
   * Removes every tag touching [startOffset, endOffset] and re-adds only its parts outside it.
   * Touching ends count as overlap: a tag [2,5) with range [5,7) is removed and re-added whole as
   * [2,5). A zero-width range at 4 turns a tag [2,6) into [2,4) and [4,6).
   */
  private void analizeCaret(int startOffset, int endOffset) {
    // Keys are gathered first because split adds to tags, which must not change while its iterator
    // runs.
    List<Object> keys = new ArrayList<Object>();

    for (Iterator<Map.Entry<Object, State>> it = tags.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry<Object, State> entry = it.next();
      State state = entry.getValue();
      if (startOffset <= state.end && endOffset >= state.begin)
        keys.add(entry.getKey());
    }

    if (!keys.isEmpty()) {
      for (Iterator<Object> it = keys.iterator(); it.hasNext(); ) {
        Object t = it.next();
        State state = tags.get(t);
        highlighter.removeHighlight(t);
        tags.remove(t);
        split(state, startOffset, endOffset);
      }
    }
  }

  /**
   * Adds the pieces of state left and right of the range as new tags and records them, and state
   * itself, in caret so rollbackCaret can undo the split. If addHighlight fails, it is logged and
   * the remaining steps are skipped.
   */
  private void split(State state, int startOffset, int endOffset) {
    try {
      if (state.begin < startOffset) {
        Object tag = highlighter.addHighlight(state.begin, startOffset, state.painter);
        State leftPart = new State(state.begin, startOffset, state.painter);
        tags.put(tag, leftPart);
        caret.put(tag, state);
      }
      if (state.end > endOffset) {
        Object tag = highlighter.addHighlight(endOffset, state.end, state.painter);
        State rightPart = new State(endOffset, state.end, state.painter);
        tags.put(tag, rightPart);
        caret.put(tag, state);
      }
      caret.put(state, state);
    }
    catch (BadLocationException ex) {
      Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
    }
  }

  /**
   * Undoes split: each State key is re-added as a whole highlight, each piece tag is removed, then
   * caret is emptied.
   */
  private void rollbackCaret() {
    for (Object tag : caret.keySet()) {
      if (tag instanceof State) {
        State s = (State) tag;
        try {
          tags.put(highlighter.addHighlight(s.begin, s.end, s.painter), s);
        }
        catch (BadLocationException ex) {
          Logger.getLogger(getClass().getName()).log(Level.SEVERE, null, ex);
        }
      }
      else {
        highlighter.removeHighlight(tag);
        tags.remove(tag);
      }
    }

    caret.clear();
  }

  @Override
  public void insertString(DocumentFilter.FilterBypass fb, int offset, String str, AttributeSet attr)
      throws BadLocationException {
    // Null means the insert is refused and the document stays unchanged.
    str = tryInsertString(offset, str);
    if (str == null)
      return;
    Document doc = fb.getDocument();

    //try construct resulting string
    //compare with original content
    //if they aren't equals then apply formatter and filter characters
    int len = doc.getLength();
    boolean matchesOriginal;
    if (len > 0) {
      String ctext = doc.getText(0, len);
      StringBuilder sb = new StringBuilder();
      if (offset > 0)
        sb.append(ctext.substring(0, offset));
      sb.append(str);
      if (offset < len)
        sb.append(ctext.substring(offset));
      matchesOriginal = original.equals(sb.toString());
    }
    else
      matchesOriginal = original.equals(str);

    // Only text whose result differs from the original is formatted and stripped of restricted
    // characters; text that rebuilds the original is inserted as is.
    if (!matchesOriginal) {
      if (formatter != null)
        str = formatter.format(str);
      int strLen = str.length();
      StringBuilder sb = new StringBuilder(strLen);
      for (int i = 0; i < strLen; i++) {
        char ch = str.charAt(i);
        if (!isRestricted(ch))
          sb.append(ch);
      }
      str = sb.toString();
    }

    // Old highlights are dropped before the insert; analize then builds fresh ones from the full
    // text.
    removeTags();
    super.insertString(fb, offset, str, attr);
    len = doc.getLength();
    analize(doc.getText(0, len));
  }

  @Override
  public void remove(DocumentFilter.FilterBypass fb, int offset, int length) throws BadLocationException {
    // Deletions are never checked or refused; only the highlights are recomputed.
    super.remove(fb, offset, length);

    Document doc = fb.getDocument();
    int len = doc.getLength();
    analize(doc.getText(0, len));
  }

  @Override
  public void replace(DocumentFilter.FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
      throws BadLocationException {

    // Unlike insertString, accepted text is neither compared with original nor passed through
    // formatter.format.
    text = tryReplace(offset, length, text);
    if (text == null)
      return;
    super.replace(fb, offset, length, text, attrs);
    Document doc = fb.getDocument();
    int len = doc.getLength();
    analize(doc.getText(0, len));
  }

  /**
   * With a selection, earlier splits are undone and the tags are cut around the new one. With no
   * selection, work is done only if a split is pending: it is undone and tags touching the caret
   * offset are split there.
   */
  public void caretUpdate(CaretEvent e) {
    int start = Math.min(e.getDot(), e.getMark());
    int end = Math.max(e.getDot(), e.getMark());
    if (start != end) {
      //значит пересмотреть
      if (!tags.isEmpty()) {
        rollbackCaret();
        analizeCaret(start, end);
      }
    }
    else if (!caret.isEmpty()) {
      rollbackCaret();
      analizeCaret(start, end);
    }
  }

  /**
   * Shrinks str until prefix + str + suffix passes formatter.check, returning the text to insert
   * or null to refuse. Each pass keeps CORRECT characters of str, swaps MODIFY ones for their
   * modified form and drops the rest. It accepts when the surrounding text is all CORRECT, refuses
   * when the prefix is not, and otherwise cuts from the end of the kept text and checks again.
   */
  private String tryInsertString(int offs, String str) throws BadLocationException {
    int len = document.getLength();
    // check new content matches original.
    // also check pattern of formatter at this.
    // and try truncate if pattern exists.
    // the truncation is a long term, required to correct check result.
    if (formatter == null || (len <= 0 && original.equals(str)))
      return str;
    // Restricted characters are removed before checking.
    str = restrict(str);

    String prefix = document.getText(0, offs);
    String suffix = document.getText(offs, len - offs);
    while (true) {
      String candidate = prefix + str + suffix;
      Result check = formatter.check(candidate);
      if (check.isAllCorrect())
        break;

      boolean prefCorrect = true;
      for (int i = 0; i < offs; i++) {
        if (check.getCharStatus(i) != CharStatus.CORRECT) {
          prefCorrect = false;
          break;
        }
      }
      boolean suffCorrect = true;
      for (int i = offs + str.length(); i < candidate.length(); i++) {
        if (check.getCharStatus(i) != CharStatus.CORRECT) {
          suffCorrect = false;
          break;
        }
      }
      //Exclude prefix and suffix, leave only insertion
      int strLen = str.length();
      StringBuilder sb = new StringBuilder();
      for (int i = offs; i < offs + strLen; i++) {
        switch (check.getCharStatus(i)) {
          case CORRECT:
            sb.append(candidate.charAt(i));
            break;
          case MODIFY:
            sb.append(check.getModifiedChar(i));
            break;
        }
      }
      String nstr = sb.toString();
      int nstrLen = nstr.length();
      if (nstrLen == 0)
        return null;
      // Only the inserted part was wrong, so its corrected form is used.
      if (prefCorrect && suffCorrect) {
        str = nstr;
        break;
      }
      if (!prefCorrect) {
        // prefix must be correct
        // otherwise sorry
        return null;
      }

      // searching a invalid mask pattern part and truncate it.
      int lastVPPos = candidate.length();
      // Steps back over trailing TRUNCATED characters, stopping at offs - 1 at the latest.
      // truncated is their count plus one, so it is at least 1 and str shrinks every pass, which
      // ends the loop. Example: candidate length 10 with positions 8 and 9 TRUNCATED gives
      // lastVPPos 7 and truncated 3, so a kept text of 5 becomes 2 characters.
      while (offs <= --lastVPPos
          && check.getCharStatus(lastVPPos) == CharStatus.TRUNCATED)
        ;

      //it's truncated.
      int truncated = candidate.length() - lastVPPos;
      // Refused when the cut would leave nothing to insert.
      if (truncated > 0) {
        //remove from string
        if (nstrLen <= truncated)
          return null;
        if (truncated < nstrLen)
          str = nstr.substring(0, nstrLen - truncated);
      }
    }

    return str;
  }

  /**
   * Same trimming as tryInsertString, with the suffix taken after the replaced range; the original
   * is taken as is only when the replacement covers the whole document.
   */
  private String tryReplace(int offs, int length, String str) throws BadLocationException {
    int len = document.getLength();
    // check new content matches original.
    // also check pattern of formatter at this.
    // and try truncate if pattern exists.
    // the truncation is a long term, required to correct check result.
    if (formatter == null || (len - length <= 0 && original.equals(str)))
      return str;
    str = restrict(str);

    String prefix = document.getText(0, offs);
    String suffix = document.getText(offs + length, len - offs - length);

    while (true) {
      String candidate = prefix + str + suffix;
      Result check = formatter.check(candidate);
      if (check.isAllCorrect()) {
        break;
      }

      boolean prefCorrect = true;
      for (int i = 0; i < offs; i++) {
        if (check.getCharStatus(i) != CharStatus.CORRECT) {
          prefCorrect = false;
          break;
        }
      }
      boolean suffCorrect = true;
      for (int i = offs + str.length(); i < candidate.length(); i++) {
        if (check.getCharStatus(i) != CharStatus.CORRECT) {
          suffCorrect = false;
          break;
        }
      }
      //Exclude prefix and suffix, left only insertion
      int strLen = str.length();
      StringBuilder sb = new StringBuilder();
      for (int i = offs; i < offs + strLen; i++) {
        switch (check.getCharStatus(i)) {
          case CORRECT:
            sb.append(candidate.charAt(i));
            break;
          case MODIFY:
            sb.append(check.getModifiedChar(i));
            break;
        }
      }
      String nstr = sb.toString();
      int nstrLen = nstr.length();
      if (nstrLen == 0)
        return null;
      if (prefCorrect && suffCorrect) {
        str = nstr;
        break;
      }
      if (!prefCorrect) //префикс ошибочен - отнеситесь решительно и выходите!
        return null;

      // searching a invalid mask pattern part and truncate it.
      int lastVPPos = candidate.length();
      while (offs <= --lastVPPos
          && check.getCharStatus(lastVPPos) == CharStatus.TRUNCATED)
        ;

      // Same count as in tryInsertString: trailing TRUNCATED characters plus one.
      int truncated = candidate.length() - lastVPPos;
      if (truncated > 0) { //it's truncated.
        //remove from string
        if (nstrLen <= truncated)
          return null;
        if (truncated < nstrLen)
          str = nstr.substring(0, nstrLen - truncated);
      }
    }
    return str;
  }
}
