package so.kernel.core.client.facets;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

import so.kernel.core.Data;

/**
 * Binds a component to a Data: a change of the data is shown through updateComponent, and the
 * subclass writes the component's value back through updateData and setValue.
 */
public abstract class AbstractVisualFacet<C extends JComponent> {

    private static final Color FOCUS_BACKGROUND = new Color(255, 255, 204);

    protected final Data data;

    protected final C component;

    private final PropertyChangeListener dataListener = evt -> updateComponent(evt.getNewValue());

    private FocusListener focusListener;

    private Color background;

    /**
     * Puts defaultValue() into data that holds none, then hears data. updateComponent is left to
     * the subclass, once its model is set.
     */
    public AbstractVisualFacet(Data data, C component) {
        this.data = data;
        this.component = component;
        if (data.getContent() == null) {
            data.setContent(defaultValue());
        }
        data.addPropertyChangeListener(dataListener);
        initChBgFocusListener();
    }

    public Object getValue() {
        return data.getContent();
    }

    /**
     * @throws IllegalArgumentException with the message of typeVerification when it refuses value
     */
    public void setValue(Object value) {
        String message = typeVerification(value);
        if (message != null) {
            throw new IllegalArgumentException(message);
        }
        data.setContent(value);
    }

    /**
     * Shows value in the component.
     */
    public abstract void updateComponent(Object value);

    /**
     * @return null when value suits this facet, else the reason why not
     */
    public abstract String typeVerification(Object value);

    /**
     * Writes the component's value into data.
     */
    protected abstract void updateData();

    public abstract Object defaultValue();

    /**
     * Stops hearing data and removes the focus listener.
     */
    public void uninstallFacet() {
        data.removePropertyChangeListener(dataListener);
        if (focusListener != null) {
            component.removeFocusListener(focusListener);
        }
    }

    /**
     * Changes the component's background while it has the focus.
     */
    protected void initChBgFocusListener() {
        focusListener = new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                AbstractVisualFacet.this.focusGained();
            }

            @Override
            public void focusLost(FocusEvent e) {
                AbstractVisualFacet.this.focusLost();
            }
        };
        component.addFocusListener(focusListener);
    }

    protected void focusGained() {
        background = component.getBackground();
        component.setBackground(FOCUS_BACKGROUND);
    }

    protected void focusLost() {
        component.setBackground(background);
    }
}
