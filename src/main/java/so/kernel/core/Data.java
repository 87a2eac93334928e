package so.kernel.core;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * A value that tells its listeners when it really changes.
 */
public class Data {

    private final PropertyChangeSupport support = new PropertyChangeSupport(this);

    private Object content;

    public Data(Object content) {
        this.content = content;
    }

    public Object getContent() {
        return content;
    }

    /**
     * Sets the content; listeners hear it only when the new content differs from the old one.
     */
    public void setContent(Object content) {
        Object old = this.content;
        this.content = content;
        support.firePropertyChange("content", old, content);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        support.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        support.removePropertyChangeListener(listener);
    }
}
