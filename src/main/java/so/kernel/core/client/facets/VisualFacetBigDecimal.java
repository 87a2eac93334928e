/*
 * A BigDecimal-valued decimal facet for a text field, taking a given BigDecimalFormat or, in the
 * two-argument constructor, a new default one.
 */
package so.kernel.core.client.facets;

import javax.swing.JTextField;

import so.kernel.core.Data;
import so.kernel.core.format.BigDecimalFormat;

public class VisualFacetBigDecimal<T extends JTextField> extends VisualFacetDecimalNumberFormated<T> {


    public VisualFacetBigDecimal(Data data, T textField, BigDecimalFormat format){
        super(data, textField, format);
    }

    public VisualFacetBigDecimal(Data data, T textField){
        super(data, textField, new BigDecimalFormat());
    }
}
