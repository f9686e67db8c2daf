/*
 * Toolbar action that starts the panel's import of the article 69-B RFC list from a file chosen
 * outside the application.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class ImportRfcAction extends DefaultAction {
	final Articulo69Panel panel;

	ImportRfcAction(final Articulo69Panel panel) {
		super();
		this.panel = panel;
	}

	public void init() {
		putValue(NAME, "Importar");
		putValue(SHORT_DESCRIPTION, "Importar el listado de RFC según artículo 69-B desde un archivo descargado por fuera de CoFac");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/folder_go.png"));
	}

	/**
	 * The click only calls importRfcFile on the panel.
	 */
	protected void doAction(final ActionEvent ev) {
		panel.importRfcFile();
	}
}
