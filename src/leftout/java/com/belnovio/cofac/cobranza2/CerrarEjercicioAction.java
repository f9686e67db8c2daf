/*
 * Action that closes the fiscal year shown by an EjercicioPanel by delegating to
 * MonthClosing.closeYear. It is enabled only while the panel's year status is "Abierto";
 * EjercicioPanel.setStatus calls refreshEnabled so the button follows status changes.
 */
package com.belnovio.cofac.cobranza2;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.cofac.update.LicenseInfo;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class CerrarEjercicioAction extends BaseAction {
	
	final MonthClosing owner;
	EjercicioPanel panel;

	CerrarEjercicioAction(MonthClosing owner, EjercicioPanel panel, LicenseInfo license) {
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
		putValue(SHORT_DESCRIPTION, "Cerrar a\u00f1o y evitar hacer cambios");
		putValue(SMALL_ICON, 
				ResourceUtils.getImage("com/famfamfam/silk/arrow_right.png"));
	}

	@Override
 	protected void doAction(ActionEvent e) {
		owner.closeYear(panel);
	}
	
	@Override
	protected boolean checkEnabled() {
		return "Abierto".equals(this.panel.ejercicio.getStatus());		
	}
	
	public void refreshEnabled() {
		setEnabled(checkEnabled());
	}
}
