/*
 * Builds the toolbar action for importing CFDIs from local files. initialize sets the starting
 * enabled state from edit permission, then registers with the panel so that update recomputes it
 * on each notification. perform hands the import to the panel.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.util.ResourceUtils;
import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * File import action. It is gated by the license passed to LicensedAction and by edit permission,
 * and refreshed through panel notifications.
 */
final class ImportFilesAction extends LicensedAction implements Observer {
	final IngresosEmitidosPanel  host;
	
	ImportFilesAction(IngresosEmitidosPanel panel) {
		// The license is read through the panel's session before host is assigned, so the panel
		// must already have a session when this is constructed.
		super(panel.getSession().getLicense());
		host=panel;
	}

	@Override
	public void initialize() {
		setEnabled(isEnabledAfterAction());
		host.registerObserver(this);
		putValue(Action.NAME,"Importar");
		putValue(Action.SHORT_DESCRIPTION,"Importar CFDI's desde archivos en el equipo");
		putValue(Action.SMALL_ICON,ResourceUtils.getImage("com/famfamfam/silk/folder_go.png"));
	}

	@Override
	protected void perform(ActionEvent evt) {
		host.importarCfdi();
	}
	
	@Override
	protected boolean isEnabledAfterAction() {
		// Both initialize and update use this check, so the enabled state always follows the
		// panel's current edit permission.
		return host.permissions().canEdit();
	}
	
	@Override
	public void update(Observable o, Object arg) {
		setEnabled(isEnabledAfterAction());
	}
}
