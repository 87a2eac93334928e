/*
 * Builds one Swing window in which each label names a piece of the library and the cell beside it
 * holds that piece at work: two text components on TextPatternFormatter documents, a field with a
 * HighlightDocumentFilter, a number field bound to a Data, and a KPopupBox date chooser with a
 * label that follows its date. Everything is built and shown inside one task on the event dispatch
 * thread.
 */
import java.awt.GridLayout;
import java.math.BigDecimal;
import java.util.Date;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import so.kernel.core.Data;
import so.kernel.core.DataField;
import so.kernel.core.client.facets.HighlightDocumentFilter;
import so.kernel.core.client.facets.TextAreaDocument;
import so.kernel.core.client.facets.TextDocument;
import so.kernel.core.client.facets.VisualFacetBigDecimal;
import so.kernel.core.client.facets.VisualFacetCalendarChooser;
import so.kernel.core.format.TextPatternFormatter;
import so.swing.KPopupBox;

/**
 * One window holding each part of the library, joined as a program using it would join it.
 * Run after the build: java -cp target/classes examples/FacetsExample.java
 */
public class FacetsExample {

    public static void main(String[] args) {
        // Swing components are made and shown on the event dispatch thread, not on the thread that
        // runs main.
        SwingUtilities.invokeLater(() -> {
            // Zero rows lets the grid grow by one row per pair, and each label is added right
            // before its component, so the two columns stay label, then component.
            JPanel panel = new JPanel(new GridLayout(0, 2, 4, 4));

            panel.add(new JLabel("TextDocument, UUUUU"));
            panel.add(new JTextField(new TextDocument(new TextPatternFormatter("UUUUU")), null, 12));

            panel.add(new JLabel("TextAreaDocument, two lines of *****"));
            panel.add(new JTextArea(new TextAreaDocument(new TextPatternFormatter("*****\n*****")), null, 2, 12));

            panel.add(new JLabel("HighlightDocumentFilter, UU##"));
            JTextField highlighted = new JTextField(12);
            new HighlightDocumentFilter(highlighted, new TextPatternFormatter("UU##"), new DataField("ab1x"));
            highlighted.setText("ab1x");
            panel.add(highlighted);

            panel.add(new JLabel("VisualFacetBigDecimal"));
            JTextField number = new JTextField(12);
            new VisualFacetBigDecimal<>(new Data(new BigDecimal("1234.5")), number);
            panel.add(number);

            panel.add(new JLabel("VisualFacetCalendarChooser (Alt+D: today)"));
            Data date = new Data(new Date());
            KPopupBox box = new KPopupBox();
            VisualFacetCalendarChooser calendar = new VisualFacetCalendarChooser(date, box);
            panel.add(box);

            panel.add(new JLabel("formatLabel of that date"));
            JLabel label = new JLabel();
            // Data fires only when its content really changes, so the label is formatted once by
            // hand here and then again by the listener below on each new date.
            calendar.formatLabel(label, date.getContent());
            date.addPropertyChangeListener(e -> calendar.formatLabel(label, e.getNewValue()));
            panel.add(label);

            JFrame frame = new JFrame("so facets");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setContentPane(panel);
            frame.pack();
            frame.setVisible(true);
        });
    }
}
