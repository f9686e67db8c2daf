/*
 * Entry in the ExportarPagosMenuAction drop-down that exports the payment review limited to
 * deductible payments, by calling exportReport(true); IncluirTodosAction is the counterpart that
 * passes false.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class DeduciblesAction extends DefaultAction {
	final EgresosRealizadosPanel controller;

	DeduciblesAction(EgresosRealizadosPanel controller) {
		this.controller = controller;
	}

	@Override
	public void init() {
		putValue(NAME, "Solo Deducibles");
		putValue(SHORT_DESCRIPTION, "Exporta solo pagos deducibles");
	}

	@Override
	protected void doAction(ActionEvent e) {
		controller.exportReport(true);
	}
}
