/*
 * Action labeled "Importar" with an Excel icon; each trigger hands off to the owning income
 * panel's importarPartidas, which per its description imports line items from an Excel file.
 */
package com.belnovio.cofac.ingreso.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class ImportPartidasAction extends DefaultAction {
	final IngresoPanel owner;

	ImportPartidasAction(IngresoPanel owner) {
		this.owner = owner;
	}

	@Override
	protected void init() {
		putValue(NAME, "Importar");
		putValue(SHORT_DESCRIPTION, "Realiza la importación de partidas a partir de un archivo de excel");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_excel.png"));
	}

	@Override
	protected void doAction(ActionEvent ev) {
		owner.importarPartidas();
	}

}
