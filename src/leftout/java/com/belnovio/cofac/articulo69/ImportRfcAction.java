/*
 * Action that starts importing an article 69-B RFC list from a file, passing each invocation to
 * startImport on its Articulo69Report owner.
 */
package com.belnovio.cofac.articulo69;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class ImportRfcAction extends DefaultAction {

	/**
	 * Report whose startImport does the import work.
	 */
	final Articulo69Report owner;

	ImportRfcAction(Articulo69Report owner) {
		this.owner = owner;
	}

	@Override
	public void init() {
		putValue(Action.NAME, "Importar");
		putValue(Action.SHORT_DESCRIPTION, "Importar el listado de RFC según artículo 69-B desde un archivo descargo por fuera de CoFac");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/folder_go.png"));
	}

	@Override
	protected void doAction(ActionEvent e) {
		owner.startImport();
	}
}
