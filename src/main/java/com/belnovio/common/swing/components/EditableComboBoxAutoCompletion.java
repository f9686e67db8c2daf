/*
 * Attaches SwingX auto-completion to a combo the caller owns; the wrapper object holds no state
 * after its constructor.
 */
package com.belnovio.common.swing.components;

import javax.swing.JComboBox;

import org.jdesktop.swingx.autocomplete.AutoCompleteDecorator;

/**
 * Completes the text typed into an editable combo with the first item that starts with it; text
 * that matches no item is kept as typed.
 */
public class EditableComboBoxAutoCompletion {

    public EditableComboBoxAutoCompletion(JComboBox comboBox) {
        // Set before decorating, since decorating a non-editable combo makes its matching strict.
        comboBox.setEditable(true);
        AutoCompleteDecorator.decorate(comboBox);
    }
}
