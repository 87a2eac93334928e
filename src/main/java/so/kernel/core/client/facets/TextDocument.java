package so.kernel.core.client.facets;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import so.kernel.core.format.TextPatternFormatter;
import so.util.nshaper.NumericalShape;
import so.util.nshaper.NumericalShapeProvider;

/**
 * Document holding at most pattern.getCharCount() chars, each insertion being formatted first.
 */
public class TextDocument extends PlainDocument implements NumericalShapeProvider{

    private final TextPatternFormatter pattern;
    /**
     * Constructs an instance of this class using the supplied values.
     * @param pattern the pattern to use for each instance of <code>Text</code>.
     */
    public TextDocument(TextPatternFormatter pattern) {
        this.pattern = pattern;
    }

    /**
     * Verifies that if the text can be added for the Text specific patterns the text is added or not
     * @param offs the offset from the origin of the text
     * @param inserted the text to be added
     * @param attributes attributes for the text to be formated
     * @throws BadLocationException error thrown case some offset exceeds the text size.
     */
    @Override
    public void insertString(int offs, String inserted, AttributeSet attributes)
			throws BadLocationException {
        // Null insertions are ignored.
        if(inserted == null)
            return;
		String res = pattern.formatString(inserted);
		int len =  this.getLength(); //tamanho do conteudo já carregado
		int max = pattern.getCharCount(); //tamanho máximo do campo
		// Example: max 10 and length 7 leave 3, so formatted "abcde" is cut to "abc". At or over
		// the maximum nothing is inserted.
		int rest = max - len;//tamanho possível para inserção
		if(rest<=0) //caso já exceda o maximo nada a ser inserido
			return;
		//se possível adicionar remove os caracteres que estejam em excesso
		if(rest<res.length())
			res = res.substring(0, rest);

		super.insertString(offs, res, attributes);
	}

	/**
	 * @return the pattern used in this class
	 */
	public TextPatternFormatter getFormat()
	{
		return pattern;
	}

    /**
     * Gets texts NumericalShape instance
     * @return the numerical shape instance
     */
    @Override
    public NumericalShape getNumericalShape(){
        return pattern == null? null : pattern.getNumericalShape();
    }
}
