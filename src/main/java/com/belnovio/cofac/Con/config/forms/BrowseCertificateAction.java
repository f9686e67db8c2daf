/*
 * Button action labelled "..." whose tooltip names the .cer and .key files; triggering it calls
 * the owning AddCsdDialog's loadCertFiles.
 */
package com.belnovio.cofac.Con.config.forms;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class BrowseCertificateAction extends DefaultAction {
	final AddCsdDialog owner;

	BrowseCertificateAction(AddCsdDialog owner) {
		this.owner = owner;
	}

	@Override
	protected void init() {
		putValue(Action.NAME, "...");
		putValue(Action.SHORT_DESCRIPTION, "Buscar los archivos de la FIEL (*.cer y *.key)");
	}

	@Override
	protected void doAction(ActionEvent e) {
		owner.loadCertFiles();
	}
}
