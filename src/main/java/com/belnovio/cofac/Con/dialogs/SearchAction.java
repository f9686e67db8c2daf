/*
 * Action that calls the PojoSelectDialog's acceptSingleSelection whenever it fires.
 */
package com.belnovio.cofac.Con.dialogs;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class SearchAction extends AbstractAction {

	final PojoSelectDialog d;
	
	SearchAction(PojoSelectDialog d) {
		this.d = d;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		d.acceptSingleSelection();
	}

}
