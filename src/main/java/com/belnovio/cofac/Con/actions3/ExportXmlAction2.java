/*
 * Menu action that calls the panel's exportarXml with false. It sets only its name and tooltip,
 * with no icon and no enabled-state logic of its own.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class ExportXmlAction2 extends DefaultAction {
	final IngresosEmitidosPanel host;

	ExportXmlAction2(IngresosEmitidosPanel panel) {
		super();
		host=panel;
	}

	@Override
	public void init() {
		putValue(Action.NAME,"Exportar solo XML's");
		putValue(Action.SHORT_DESCRIPTION,"Exportar solo los archivos XML");
	}

	@Override
	protected void doAction(ActionEvent evt) {
		host.exportarXml(false);
	}
}
