/*
 * Action that closes its ErrorDialog by calling hideDialog, whatever event triggers it.
 */
package com.belnovio.cofac.Con.dialogs;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class DialogAcceptAction extends AbstractAction {

	final ErrorDialog d;
	
	DialogAcceptAction(ErrorDialog d) {
		this.d = d;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		d.hideDialog();
	}

}
