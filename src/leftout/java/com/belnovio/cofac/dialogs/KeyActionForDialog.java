/*
 * Key-bound action that calls accept on its ClientPickerDialog. The message string goes to
 * KeyAction's constructor.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.common.swing.action.KeyAction;

import java.awt.event.ActionEvent;

class KeyActionForDialog extends KeyAction {
    
    final ClientPickerDialog owner;
    
    KeyActionForDialog( ClientPickerDialog cp, String message) {
        super( message);
        owner = cp;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.accept();
    }

}
