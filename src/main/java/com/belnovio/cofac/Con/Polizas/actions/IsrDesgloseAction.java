/*
 * Defines an action with only a name and description that calls owner.addIsrRetenido. It sets no
 * icon and no enabled check, so it stays in whatever enabled state its base class gives it.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class IsrDesgloseAction extends DefaultAction {
	final PolizaFormPanel owner;

	IsrDesgloseAction(PolizaFormPanel owner) {
		this.owner=owner;
	}

	@Override
	protected void init() {
		putValue(Action.NAME, "Insertar Desglose por Empleado de ISR por Sueldos");
		putValue(Action.SHORT_DESCRIPTION, "Insertar desglose por empleado del pago de ISR retenido por sueldos determinado en el cálculo provisional");
	}

	@Override
	protected void doAction(final ActionEvent e) {
		owner.addIsrRetenido();
	}
}
