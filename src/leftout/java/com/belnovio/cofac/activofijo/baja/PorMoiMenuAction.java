/*
 * Drop-down toolbar action that groups the immediate-deduction, fiscal-expense and delete-expense
 * actions under one menu. init sets its label and icon, subscribes it to the owner panel and adds
 * a row-selection listener, and each owner notification recomputes the enabled state. It is
 * enabled only for one selected asset in "Activo" status that has an immediate deduction set.
 */
package com.belnovio.cofac.activofijo.baja;

import com.belnovio.cofac.dto.empresa.contabilidad.ActivoFijoDto;
import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

class PorMoiMenuAction extends ShowDropDownMenuAction implements Observer {

	final ActivoFijoPanel owner;

	PorMoiMenuAction(ActivoFijoPanel owner) {
		this.owner = owner;
		// All three items share this menu's owner panel; EliminarEgresoAction still applies its
		// own payment-id check on top of this menu's condition.
		super(new Action[] { new DeduccionInmediataAction(owner), new EgresoFiscalAction(owner), new EliminarEgresoAction(owner) });
	}

	protected void init() {
		setEnabled(checkEnabled());
		owner.addObserver(this);
		putValue(Action.NAME, "Por Moi");
		putValue(Action.SHORT_DESCRIPTION, "Egreso fiscal por deducción inmediata");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/feed_add.png"));
		owner.addListener("TABLE_ROW_SELECTION", new PorMoiSelectionListener(this));
	}

	@Override
	protected boolean checkEnabled() {
		if (owner.getSesion().isLoggedIn() && owner.getTable() != null && owner.getTable().getSelectedRowCount() == 1) {
			final ActivoFijoDto dto = (ActivoFijoDto) owner.getTable().getSelectedPojo();
			// Both conditions must hold: e.g. an "Activo" asset with a null deduction, or a
			// "Pendiente" asset with one, leaves the menu disabled.
			return "Activo".equals(dto.getStatus()) && dto.getDeduccionInmediata() != null;
		} else {
			return false;
		}
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(checkEnabled());
	}

}
