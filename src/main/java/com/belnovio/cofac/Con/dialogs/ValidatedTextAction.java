/*
 * Action fired from a text field. It trims the text, ignores blank input, and calls the owner's
 * checkRfc with the field and the trimmed text only when RfcValidator accepts the text.
 */
package com.belnovio.cofac.Con.dialogs;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTextField;

import com.belnovio.cofac.util2.RfcValidator;

import org.apache.commons.lang3.StringUtils;

class ValidatedTextAction extends AbstractAction {

    final PersonaSelectDialog owner;

    ValidatedTextAction(PersonaSelectDialog personaSelectDialog) {
        this.owner = personaSelectDialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The event source must be a JTextField, or the cast throws ClassCastException.
        JTextField field = (JTextField) e.getSource();
        String text = StringUtils.trimToNull(field.getText());
        // trimToNull turns null, empty and whitespace-only text into null, so all three are
        // ignored.
        if (text == null) {
            return;
        }
        if (RfcValidator.isValid(text)) {
            owner.checkRfc(field, text);
        }
    }

}
