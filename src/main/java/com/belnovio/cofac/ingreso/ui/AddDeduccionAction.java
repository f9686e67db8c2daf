/*
 * An action whose enabled state follows the NominaPanel's hasIncapacityDeduction result, and which
 * calls eliminarEntidadesIne on the panel when triggered.
 */
package com.belnovio.cofac.ingreso.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class AddDeduccionAction extends DefaultAction {

	final NominaPanel panel;

	AddDeduccionAction(NominaPanel panel) {
		this.panel = panel;
	}

	@Override
	public void init() {
		// The enabled state is computed once here, and later updates depend on the listener
		// registered below.
		setEnabled(checkEnabled());
		putValue(Action.NAME, "Agregar");
		putValue(Action.SHORT_DESCRIPTION, "Agregar detalle de incapacidad");
		putValue(Action.SMALL_ICON,
				ResourceUtils.getImage("com/famfamfam/silk/table_add.png"));
		// The listener is tied to the panel's DeduccionIncapacidad property and receives this
		// action.
		panel.addPropertyChangeListener("DeduccionIncapacidad", new ComboRefreshListener(this));
	}

	@Override
	protected void doAction(ActionEvent evt) {
		this.panel.eliminarEntidadesIne();
	}

	@Override
	protected boolean checkEnabled() {
		return this.panel.hasIncapacityDeduction();
	}
	
}
