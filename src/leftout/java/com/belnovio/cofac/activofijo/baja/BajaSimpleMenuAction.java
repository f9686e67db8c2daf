/*
 * Drop-down toolbar action that groups a simple disposal action and a disposal-with-poliza action
 * under one menu. init sets its label and icon, registers it as an observer of the owner panel and
 * adds a row-selection listener, and update recomputes the enabled state whenever the owner
 * notifies. It is enabled only while exactly one fixed asset whose status is not "Pendiente" is
 * selected.
 */
package com.belnovio.cofac.activofijo.baja;

import com.belnovio.cofac.dto.empresa.contabilidad.ActivoFijoDto;
import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

class BajaSimpleMenuAction extends ShowDropDownMenuAction implements Observer {

	final ActivoFijoPanel owner;

	BajaSimpleMenuAction(ActivoFijoPanel owner) {
		this.owner = owner;
		// Both menu items receive the same owner panel as this menu, in this order.
		super(new Action[] { new BajaSimpleAction(owner), new BajaConPolizaAction(owner) });
	}

	protected void init() {
		setEnabled(checkEnabled());
		owner.addObserver(this);
		putValue(Action.NAME, "Baja Simple");
		putValue(Action.SHORT_DESCRIPTION, "Baja simple del activo fijo (sin póliza contable)");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/exclamation.png"));
		owner.addListener("TABLE_ROW_SELECTION", new TableSelectionListener(this));
	}

	@Override
	protected boolean checkEnabled() {
		// Requires a logged-in session, an existing table and exactly one selected row; zero or
		// several selected rows disable the menu.
		if (owner.getSesion().isLoggedIn() && owner.getTable() != null && owner.getTable().getSelectedRowCount() == 1) {
			final ActivoFijoDto dto = (ActivoFijoDto) owner.getTable().getSelectedPojo();
			// Comparing from the literal means a null status also counts as not "Pendiente" and
			// enables the menu.
			return !"Pendiente".equals(dto.getStatus());
		} else {
			return false;
		}
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(checkEnabled());
	}

}
