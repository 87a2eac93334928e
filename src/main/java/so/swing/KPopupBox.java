/*
 * A label showing the model's selected item beside an arrow button that opens a JPopupMenu under
 * the box. The box keeps one ListDataListener on whatever model it holds; a contents change
 * updates the label, closes the popup and sends an ActionEvent to the listeners kept in the
 * component's listenerList. The popup holds at most one editor, set by setPopupEditor.
 */
package so.swing;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Objects;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * A box showing its model's selected item, with an arrow that opens its popup editor below it.
 * As JComboBox does, it sends an ActionEvent when the model's contents change.
 */
public class KPopupBox extends JPanel {
    private static final long serialVersionUID = 1L;

    private final JLabel label = new JLabel();

    private final JPopupMenu popup = new JPopupMenu();

    private final ListDataListener modelListener = new ListDataListener() {
        @Override
        public void contentsChanged(ListDataEvent e) {
            label.setText(Objects.toString(getSelectedItem(), ""));
            // A change that reaches the model closes the popup, so a choice made in the editor
            // also ends the editing.
            popup.setVisible(false);
            ActionEvent event = new ActionEvent(KPopupBox.this, ActionEvent.ACTION_PERFORMED, "comboBoxChanged");
            for (ActionListener listener : listenerList.getListeners(ActionListener.class)) {
                listener.actionPerformed(event);
            }
        }

        @Override
        public void intervalAdded(ListDataEvent e) {
        }

        @Override
        public void intervalRemoved(ListDataEvent e) {
        }
    };

    /**
     * Starts as an empty DefaultComboBoxModel, so the label stays blank until setModel.
     */
    private ComboBoxModel<Object> model = new DefaultComboBoxModel<>();

    public KPopupBox() {
        super(new BorderLayout());
        JButton arrow = new BasicArrowButton(SwingConstants.SOUTH);
        // The arrow takes no focus, so clicking it leaves the focus on the box, which asks for the
        // focus itself.
        arrow.setFocusable(false);
        arrow.addActionListener(e -> {
            requestFocusInWindow();
            // With no editor set nothing opens; otherwise the popup shows at x 0, y getHeight() in
            // the box's coordinates, right under it.
            if (popup.getComponentCount() > 0) {
                popup.show(this, 0, getHeight());
            }
        });
        add(label, BorderLayout.CENTER);
        add(arrow, BorderLayout.EAST);
        setFocusable(true);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                requestFocusInWindow();
            }
        });
        model.addListDataListener(modelListener);
    }

    public void setModel(ComboBoxModel<Object> model) {
        // The listener moves to the new model, so the old model no longer drives the box.
        this.model.removeListDataListener(modelListener);
        this.model = model;
        model.addListDataListener(modelListener);
        // Swapping models fires no contents event, so the label is set here and no ActionEvent is
        // sent.
        label.setText(Objects.toString(getSelectedItem(), ""));
    }

    public Object getSelectedItem() {
        return model.getSelectedItem();
    }

    public void setSelectedItem(Object item) {
        model.setSelectedItem(item);
    }

    public void addActionListener(ActionListener listener) {
        listenerList.add(ActionListener.class, listener);
    }

    public void removeActionListener(ActionListener listener) {
        listenerList.remove(ActionListener.class, listener);
    }

    /**
     * @param editor the component the arrow opens, or null for none
     */
    public void setPopupEditor(JComponent editor) {
        popup.removeAll();
        if (editor != null) {
            popup.add(editor);
        }
    }
}
