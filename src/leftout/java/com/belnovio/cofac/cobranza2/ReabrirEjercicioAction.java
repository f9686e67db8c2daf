/*
 * Action that reopens the fiscal year shown by an EjercicioPanel by delegating to
 * MonthClosing.reopenYear. It is enabled only while the year status is "Cerrado";
 * EjercicioPanel.setStatus calls refreshEnabled so the button follows status changes.
 */
package com.belnovio.cofac.cobranza2;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.cofac.update.LicenseInfo;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class ReabrirEjercicioAction extends BaseAction {
	
	final MonthClosing owner;
	EjercicioPanel panel;

	ReabrirEjercicioAction(MonthClosing owner, EjercicioPanel panel, LicenseInfo license) {
		// The constructor calls init itself, so the panel must already hold its ejercicio, which
		// checkEnabled reads.
		super(license, false);
		this.owner = owner;
		this.panel = panel;
		init();
	}

	@Override
	public void init() {
		setEnabled(checkEnabled());
		putValue(SHORT_DESCRIPTION, "Reabrir el a\u00f1o para realizar ajustes");
		putValue(SMALL_ICON, 
				ResourceUtils.getImage("com/famfamfam/silk/arrow_undo.png"));
	}

	@Override
 	protected void doAction(ActionEvent e) {
		owner.reopenYear(panel);
	}
	
	@Override
	protected boolean checkEnabled() {
		return "Cerrado".equals(this.panel.ejercicio.getStatus());		 
	}
	
	public void refreshEnabled() {
		setEnabled(checkEnabled());
	}
	
}
