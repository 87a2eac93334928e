package so.kernel.core;

/**
 * A Data that keeps the content it was made with.
 */
public class DataField extends Data {

    private final Object originalContent;

    public DataField(Object content) {
        super(content);
        this.originalContent = content;
    }

    public Object getOriginalContent() {
        return originalContent;
    }
}
