/*
 * Action that opens the detail list of cheque collections for a PrintAction, passing it the rows
 * given at construction.
 */
package com.belnovio.cofac.cOn.auX.con.returns;

import com.belnovio.cofac.dto.empresa.ventas.support.VentaDocumentoDtoSupport;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.Action;

final class ChequeDetailAction extends DefaultAction {
	
	List<VentaDocumentoDtoSupport> rows;

	/**
	 * The enabled state depends on rows, so init runs only after rows is assigned; an empty list
	 * leaves the action disabled.
	 */
	ChequeDetailAction(final PrintAction iTarget, final List rows) {
		super(false);
		this.owner = iTarget;
		this.rows = rows;
		this.init();
	}
	PrintAction owner;
	public void init() {
		setEnabled(rows.size() > 0);
		putValue(Action.NAME, "Detalle");
		putValue(Action.SHORT_DESCRIPTION, "Mostrar el listado de los cobros con cheque");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/apps/preferences-system-windows.png"));
	}
	protected void doAction(final ActionEvent actionEvent) {
		// Hands over the same list given to the constructor.
		this.owner.showChequeDetail(rows);
	}
}
