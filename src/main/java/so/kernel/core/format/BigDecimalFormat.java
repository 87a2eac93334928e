package so.kernel.core.format;

import java.text.DecimalFormat;

/**
 * DecimalFormat of the default locale that parses to BigDecimal.
 */
public class BigDecimalFormat extends DecimalFormat {
    private static final long serialVersionUID = 1L;

    public BigDecimalFormat() {
        setParseBigDecimal(true);
    }
}
