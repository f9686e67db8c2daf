/*
 * Licensed action that starts an import using another company through the received-vouchers panel.
 * It is enabled only while the panel's session is connected: initialize sets the first state and
 * registers the action as the panel's Observer, and update re-checks connectivity on each
 * notification. Its name matches the other import actions; only the tooltip and icon differ.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Acción para realizar la importación utilizando otra empresa.
 */
final class ImportOtherCompanyAction extends LicensedAction implements Observer {
	final ComprobantesRecibidosPanel controller;

	/**
	 * Constructor.
	 *
	 * @param owner Panel que controla esta acción.
	 */
	ImportOtherCompanyAction(final ComprobantesRecibidosPanel owner) {
		// Reads the license from the session, so the owner's session must exist at construction.
		super(owner.getSession().getLicense());
		controller = owner;
	}

	/**
	 * Inicializa esta acción.
	 */
	@Override
	public void initialize() {
		super.setEnabled(isEnabledAfterAction());
		controller.registerObserver(this);
		putValue(Action.NAME, "Importar");
		putValue(Action.SHORT_DESCRIPTION, "Realizar importación utilizando otra empresa");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/go-up.png"));
	}

	@Override
	protected void perform(final ActionEvent e) {
		controller.importFromOtherCompany();
	}

	@Override
	protected boolean isEnabledAfterAction() {
		final var s = controller.getSession();
		return s.isConnected();
	}

	@Override
	public void update(final Observable o, final Object arg) {
		setEnabled(isEnabledAfterAction());
	}
}
