/*
 * Text field that shows a gray italic hint while empty and unfocused: the hint text itself sits in
 * the field, gaining focus clears it and restores the normal font and color, and losing focus with
 * nothing typed puts it back.
 */
package com.belnovio.cofac.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;

public class PlaceholderTextField extends JTextField implements FocusListener {

    String placeholder;
    Font normalFont;
    Color normalForeground;

    Font placeholderFont;
    Color placeholderForeground;

    boolean showingPlaceholder;

    public PlaceholderTextField(String placeholder) {
        this.placeholder = placeholder;

        // A null or blank hint leaves the field plain: no focus listener is added, and the saved
        // fonts and colors stay null.
        if (placeholder == null || placeholder.trim().length() == 0) {
            return;
        }

        normalFont = getFont();
        normalForeground = getForeground();

        placeholderFont = normalFont.deriveFont(Font.ITALIC);
        placeholderForeground = Color.GRAY;

        setFont(placeholderFont);
        setForeground(placeholderForeground);

        setText(placeholder);

        showingPlaceholder = true;

        addFocusListener(this);
    }

    @Override
    public void focusGained(FocusEvent e) {
        if (showingPlaceholder) {
            setText("");
            setFont(normalFont);
            setForeground(normalForeground);
            showingPlaceholder = false;
        }
    }

    @Override
    public void focusLost(FocusEvent e) {
        // While the hint is shown, getText returns the hint itself, so a caller sees that text
        // unless it checks showingPlaceholder.
        if (getText().isEmpty()) {
            setText(placeholder);
            setFont(placeholderFont);
            setForeground(placeholderForeground);
            showingPlaceholder = true;
        }
    }
}
