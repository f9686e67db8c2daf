/*
 * Licensed action that launches a bulk CFDI import from the SAT portal through the panel's
 * importFromSat. It is enabled only while the session is connected. Initialize sets the first
 * state and subscribes as the panel's Observer, so update can re-check on each notification. It
 * registers no row-selection listener.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Acción para importar masivamente desde la página del SAT.
 */
final class ImportSatAction extends LicensedAction implements Observer {
	final ComprobantesRecibidosPanel controller;

	/**
	 * Constructor.
	 *
	 * @param owner Panel que controla esta acción.
	 */
	ImportSatAction(final ComprobantesRecibidosPanel owner) {
		super(owner.getSession().getLicense());
		controller = owner;
	}

	/**
	 * Inicializa esta acción.
	 */
	@Override
	public void initialize() {
		// The state is set before observer registration, so it is correct even if no notification
		// ever arrives.
		setEnabled(isEnabledAfterAction());
		controller.registerObserver(this);
		putValue(Action.NAME, "Importar");
		putValue(Action.SHORT_DESCRIPTION, "Importar masivamente CFDI's desde la página del SAT");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/belnovio/cofac/valkyrie/resources/images/16x16/sat_go.png"));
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

	@Override
	protected void perform(final ActionEvent e) {
		controller.importFromSat();
	}
}
