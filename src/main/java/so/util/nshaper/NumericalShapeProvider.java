package so.util.nshaper;

/**
 * Something that can tell the digit shape its text asks for.
 */
public interface NumericalShapeProvider {
    /**
     * @return the numerical shape, or null when none is set
     */
    NumericalShape getNumericalShape();
}
