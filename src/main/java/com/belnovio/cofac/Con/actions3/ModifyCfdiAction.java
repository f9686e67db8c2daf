/*
 * Edit action for the quotation panel, enabled only when the session is connected and exactly one
 * row is selected; zero or several selected rows disable it. Two triggers refresh that state:
 * panel notifications through update as an Observer, and a listener registered for the
 * TABLE_ROW_SELECTION property. Running it delegates to the panel.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Acción para modificar el comprobante seleccionado.
 */
public final class ModifyCfdiAction extends DefaultAction implements Observer {
	/**
	 * Panel que controla esta acción.
	 */
	final QuotationPanel controller;

	/**
	 * Constructor.
	 *
	 * @param owner Panel que controla esta acción.
	 */
	protected ModifyCfdiAction(final QuotationPanel owner) {
		super();
		controller = owner;
	}

	@Override
	protected void init() {
		setEnabled(checkEnabled());
		controller.registerObserver(this);
		putValue(Action.NAME, "Modificar");
		putValue(Action.SHORT_DESCRIPTION, "Modificar el CFDI seleccionado si no ha sido timbrado");
		putValue(Action.SMALL_ICON, controller.getEditIcon());
		controller.addListener("TABLE_ROW_SELECTION", new PendingListenerB(this));
	}

	@Override
	protected boolean checkEnabled() {
		final var session = controller.getSession();
		return session.isConnected() && controller.getTable() != null && controller.getTable().getSelectedRowCount() == 1;
	}

	@Override
	protected void doAction(final ActionEvent e) {
		// Reuses the panel's double-click handler instead of separate edit logic.
		controller.onDoubleClick();
	}

	@Override
	public void update(final Observable o, final Object arg) {
		setEnabled(checkEnabled());
	}
}
