package com.belnovio.cofac.Con.dialogs;

import com.belnovio.common.swing.action.KeyAction;

import java.awt.event.ActionEvent;

/**
 * Key action for the given keystroke that accepts the dialog.
 */
class KeyBindingAction extends KeyAction {

	final PersonaSelectDialog d;

	KeyBindingAction(PersonaSelectDialog d, String keyStroke) {
		super(keyStroke);
		this.d = d;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		d.clickAccept();
	}

}
