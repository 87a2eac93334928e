package so.util.nshaper;

import java.awt.font.NumericShaper;

/**
 * The digit shape that a text pattern asks for.
 */
public class NumericalShape {

    private final NumericShaper shaper;

    public NumericalShape(NumericShaper shaper) {
        this.shaper = shaper;
    }

    public NumericShaper getShaper() {
        return shaper;
    }
}
