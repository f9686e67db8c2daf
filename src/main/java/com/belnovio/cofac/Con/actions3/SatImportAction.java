/*
 * Licensed menu action that calls the panel's importFromSat. It is enabled whenever the user can
 * edit, regardless of table selection. It re-evaluates that on every observer notification from
 * the panel.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.util.ResourceUtils;
import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class SatImportAction extends LicensedAction implements Observer {
	final RetencionPagoEmitidasPanel owner;
	
	SatImportAction(RetencionPagoEmitidasPanel panel) {
		// The session license goes to LicensedAction in the super call, before owner is assigned,
		// so the superclass constructor cannot see owner.
		super(panel.getSession().getLicense());
		owner=panel;
	}

	@Override
	public void initialize() {
		setEnabled(isEnabledAfterAction());
		owner.registerObserver(this);
		putValue(Action.NAME,"Importar");
		putValue(Action.SHORT_DESCRIPTION,"Importar masivamente CFDI's desde la página del SAT");
		putValue(Action.SMALL_ICON,ResourceUtils.getImage("com/belnovio/cofac/valkyrie/resources/images/16x16/sat_go.png"));
	}

	@Override
	protected boolean isEnabledAfterAction() {
		return owner.permissions().canEdit();
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(isEnabledAfterAction());
	}

	@Override
	protected void perform(ActionEvent evt) {
		owner.importFromSat();
	}
}
