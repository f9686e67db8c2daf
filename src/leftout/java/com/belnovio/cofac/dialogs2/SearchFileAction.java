package com.belnovio.cofac.dialogs2;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

@SuppressWarnings("unused")
public class SearchFileAction extends DefaultAction {
	/**
	 * Owner that receives the file-chooser request when this action fires.
	 */
	final CancelSeveranceAction owner;

	protected SearchFileAction(CancelSeveranceAction owner) {
		this.owner=owner;
	}

	@Override
	protected void init() {
		// Short button label; the tooltip carries the actual meaning.
		putValue(NAME, "...");
		putValue(SHORT_DESCRIPTION, "Buscar archivo en el sistema");
	}

	@Override
	protected void doAction(ActionEvent e) {
		// The event is not used; the owner opens the chooser itself.
		owner.chooseFile();
	}
}
