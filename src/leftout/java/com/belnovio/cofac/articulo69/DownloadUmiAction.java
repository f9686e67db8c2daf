/*
 * Action that asks UmaUmiTables to download the UMI values for the year the user gave; it holds no
 * state beyond its owner.
 */
package com.belnovio.cofac.articulo69;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class DownloadUmiAction extends DefaultAction {

	/**
	 * Table panel whose downloadUmi runs on each invocation.
	 */
	final UmaUmiTables owner;

	DownloadUmiAction(UmaUmiTables owner) {
		this.owner = owner;
	}

	@Override
	public void init() {
		putValue(Action.NAME, "Descargar");
		putValue(Action.SHORT_DESCRIPTION, "Descargar los UMI para el año proporcionado");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/go-down.png"));
	}

	@Override
	protected void doAction(ActionEvent e) {
		this.owner.downloadUmi();
	}
}
