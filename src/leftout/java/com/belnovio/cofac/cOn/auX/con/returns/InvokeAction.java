/*
 * Action that moves the selection in its OrdenServicioForm's productosTable to the previous row;
 * the event is not read.
 */
package com.belnovio.cofac.cOn.auX.con.returns;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class InvokeAction extends AbstractAction {

	InvokeAction(final OrdenServicioForm ordenServicioForm) {
		this.owner = ordenServicioForm;
	}
	final OrdenServicioForm owner;
	@Override
	public void actionPerformed(final ActionEvent actionEvent) {
		com.belnovio.cofac.AppHelpers.SwingTableUtils.selectPreviousRow(owner.productosTable);
	}
}
