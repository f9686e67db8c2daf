/*
 * Combo box that hands itself to SwingX AutoCompleteDecorator as it is built, so typing completes
 * from its own model and free text is refused.
 */
package com.belnovio.common.swing.components;

import javax.swing.JComboBox;

import org.jdesktop.swingx.autocomplete.AutoCompleteDecorator;

/**
 * Combo whose text field completes what the user types with the first matching item; only the
 * combo's items can be chosen.
 */
public class DocumentComboBoxAutoCompletion extends JComboBox {

    public DocumentComboBoxAutoCompletion() {
        // Decorating a combo that is not editable yet makes it editable with strict matching.
        AutoCompleteDecorator.decorate(this);
    }
}
