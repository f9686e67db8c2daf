/*
 * Shows a fixed caption and a changeable value side by side; update rewrites only the value,
 * showing null as empty text.
 */
package com.belnovio.swing.table;

import com.belnovio.swing.table.model.TableHeaderLabel;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class LabelWithValueHeaderLabel implements TableHeaderLabel {

    JLabel  textLabel;
    JLabel  valueLabel;

    public LabelWithValueHeaderLabel(String text, String value) {
        textLabel = new JLabel(text);
        valueLabel = new JLabel(value);
    }


    /**
     * Builds a new panel on each call but reuses the same two labels; Swing allows one parent per
     * component, so a later call moves them into the newer panel.
     */
    public JComponent getComponent() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        panel.add(textLabel);
        panel.add(Box.createHorizontalStrut(5));
        panel.add(valueLabel);
        return panel;
    }


    public void update(Object value) {
        valueLabel.setText(value != null ? value.toString() : "");
    }

}
