/*
 * Licensed action that starts importing CFDIs from local files through the received-vouchers
 * panel. Its enabled state depends only on the session being connected. It is set once in
 * initialize and re-evaluated in update whenever the panel, which registers it as an Observer,
 * notifies a change. Row selection does not affect it.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Acción para importar CFDI's desde archivos en el equipo.
 */
final class ImportCfdiAction extends LicensedAction implements Observer {
	final ComprobantesRecibidosPanel controller;

	/**
	 * Constructor.
	 *
	 * @param owner Panel que controla esta acción.
	 */
	ImportCfdiAction(final ComprobantesRecibidosPanel owner) {
		// The license is read from the session here, so the owner must already have a session when
		// this is constructed.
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
		putValue(Action.SHORT_DESCRIPTION, "Importar CFDI's desde archivos en el equipo");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/folder_go.png"));
	}

	@Override
	protected void perform(final ActionEvent e) {
		controller.importFromFiles();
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
