/*
 * Key-bound action that, when fired, calls clickAccept on the PersonaSelectDialog it was created
 * for.
 */
package com.belnovio.cofac.Con.dialogs;

import com.belnovio.common.swing.action.KeyAction;

import java.awt.event.ActionEvent;

class ActionKeyBinding extends KeyAction {

	final PersonaSelectDialog owner;

	ActionKeyBinding(PersonaSelectDialog dialog, String name) {
		super(name);
		owner = dialog;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		owner.clickAccept();
	}
}
