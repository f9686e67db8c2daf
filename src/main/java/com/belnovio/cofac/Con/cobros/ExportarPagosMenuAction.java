/*
 * Toolbar button on EgresosRealizadosPanel whose menu holds two export variants, deductible
 * payments only or all payments. It registers as an observer of the panel, and every notification
 * re-checks whether the context is available; the table selection is never consulted.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Drop-down menu with the payment review export options.
 */
final class ExportarPagosMenuAction extends ShowDropDownMenuAction implements Observer {
	final EgresosRealizadosPanel controller;

	ExportarPagosMenuAction(EgresosRealizadosPanel controller) {
		// Both menu entries are created here and hold the same controller, so either one exports
		// from this panel.
		super(new Action[] { new DeduciblesAction(controller), new IncluirTodosAction(controller) });
		this.controller = controller;
	}

	public void init() {
		setEnabled(checkEnabled());
		controller.registerObserver(this);
		putValue(NAME, "Revisión Pagos");
		putValue(SHORT_DESCRIPTION,
				"Exporta a excel un listado de todos los pagos y sus cantidades para los diferente impuestos (desglosado por CFDI)");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_find.png"));

	}

	/**
	 * Depends only on context availability, so the export can run with no rows selected.
	 */
	protected boolean checkEnabled() {
		return controller.getContext().isAvailable();
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(checkEnabled());
	}
}
