/*
 * Key action bound to a given keystroke that moves keyboard focus to the owning
 * PersonaSelectDialog's persona list when triggered.
 */
package com.belnovio.cofac.Con.dialogs;

import com.belnovio.common.swing.action.KeyAction;

import java.awt.event.ActionEvent;

/**
 * Al activarse, la lista obtiene el foco.
 */
class FocusKeyAction extends KeyAction {

    final PersonaSelectDialog owner;

    FocusKeyAction(PersonaSelectDialog absConDialog, String keyStroke) {
        super(keyStroke);
        this.owner = absConDialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // requestFocusInWindow asks for focus only within the active window and does not bring the
        // window forward.
        owner.personaList.requestFocusInWindow();
    }

}
