/*
 * Starts the bulk spreadsheet import of incidences by calling the panel's importFromExcel, and
 * sets a fixed label, tooltip and upload icon. It is enabled only while the panel's permissions
 * allow editing, and it checks this again each time the panel notifies its observers. Unlike the
 * delete action, it does not depend on a row selection.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.common.util.ResourceUtils;
import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.AbstractAction;

final class ImportIncidenciasAction2 extends LicensedAction implements Observer {

	final IncidenciaNominaPanel panel;

	ImportIncidenciasAction2(IncidenciaNominaPanel panel) {
		super(panel.getSession().getLicense());
		this.panel = panel;
	}
	
	@Override
	protected void initialize() {
		setEnabled(isEnabledAfterAction());
		panel.registerObserver(this);
		putValue(AbstractAction.NAME, "Importar");
		putValue(AbstractAction.SHORT_DESCRIPTION, "Importa masivamente incidencias");
		putValue(AbstractAction.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/go-up.png"));
	}

	@Override
	protected boolean isEnabledAfterAction() {
		return panel.getPermissions().canEdit();
	}
	
	@Override
	protected void perform(ActionEvent evt) {
		panel.importFromExcel();
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(isEnabledAfterAction());
	}
}
