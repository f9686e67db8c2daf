/*
 * Drop-down entry that exports every payment, not only the deductible ones, by calling
 * exportReport(false) on EgresosRealizadosPanel; it has no enabling check of its own.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class IncluirTodosAction extends DefaultAction {
	final EgresosRealizadosPanel controller;

	IncluirTodosAction(EgresosRealizadosPanel controller) {
		this.controller = controller;
	}

	@Override
	public void init() {
		putValue(NAME, "Incluir Todos");
		putValue(SHORT_DESCRIPTION, "Exporta todos los pagos");
	}

	@Override
	protected void doAction(ActionEvent e) {
		controller.exportReport(false);
	}
}
