/*
 * Swing action labeled "Agregar" whose trigger calls the panel's eliminarPartidas and whose
 * enabled state is whatever actualizarMetodoPago returns. init must run once after construction to
 * set the label, tooltip and icon.
 */
package com.belnovio.cofac.cartaporte.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class AddIncapacidadAction extends DefaultAction {

	AddIncapacidadAction(IngresoNominaPanel model_) {
		super();
		model=model_;
	}
	final IngresoNominaPanel model;

	public void init() {
		setEnabled(checkEnabled());
		putValue(Action.NAME, "Agregar");
		putValue(Action.SHORT_DESCRIPTION, "Agregar detalle de incapacidad");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_add.png"));
		// Re-evaluates enablement whenever the panel fires a "DeduccionIncapacidad" property
		// change.
		model.addPropertyChangeListener("DeduccionIncapacidad", new PropertyEnabledListener(this));
	}

	protected void doAction(ActionEvent evt) {
		model.eliminarPartidas();
	}

	@Override
	protected boolean checkEnabled() {
		return model.actualizarMetodoPago();
	}

}
