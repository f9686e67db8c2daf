package com.belnovio.cofac.Con.dialogs;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Passes the dialog and the event source to TreeSelectorDialog.handleFilterResult.
 */
class ForwardingAction extends AbstractAction {

	final TreeSelectorDialog d;
	
	ForwardingAction(TreeSelectorDialog d) {
		this.d = d;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		TreeSelectorDialog.handleFilterResult(d, e.getSource());
	}

}
