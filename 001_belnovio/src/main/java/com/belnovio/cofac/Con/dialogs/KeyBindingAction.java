package com.belnovio.cofac.Con.dialogs;

import com.belnovio.common.swing.action.KeyAction;

import java.awt.event.ActionEvent;

/**
 * Key action for the given keystroke that delegates to the dialog's handleKey.
 */
class KeyBindingAction extends KeyAction {

	final PersonaSelectDialog d;

	KeyBindingAction(PersonaSelectDialog d, String keyStroke) {
		super(keyStroke);
		this.d = d;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		d.handleKey();
	}

}
