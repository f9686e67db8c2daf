package com.belnovio.cofac.Con.dialogs;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Passes the event source to the dialog's handleFilterResult.
 */
class ForwardingAction extends AbstractAction {

	final TreeSelectorDialog d;
	
	ForwardingAction(TreeSelectorDialog d) {
		this.d = d;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		d.handleFilterResult(e.getSource());
	}

}
