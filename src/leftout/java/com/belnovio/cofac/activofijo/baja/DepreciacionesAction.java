/*
 * Toolbar action that asks the owner panel to show the depreciation table of the selected fixed
 * asset. init sets its label and icon, subscribes it to owner notifications and adds a
 * row-selection listener, and update recomputes the enabled state on each notification. It is
 * enabled only when exactly one asset in "Activo" status is selected.
 */
package com.belnovio.cofac.activofijo.baja;

import com.belnovio.cofac.dto.empresa.contabilidad.ActivoFijoDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class DepreciacionesAction extends DefaultAction implements Observer {

	final ActivoFijoPanel owner;

	DepreciacionesAction(ActivoFijoPanel owner) {
		this.owner = owner;
		super();
	}

	protected void init() {
		setEnabled(checkEnabled());
		// Owner notifications can change the enabled state without any change to the selection.
		owner.addObserver(this);
		putValue(Action.NAME, "Depreciaciones");
		putValue(Action.SHORT_DESCRIPTION, "Mostrar tabla con las depreciaciones del activo fijo");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table.png"));
		owner.addListener("TABLE_ROW_SELECTION", new DepreciacionesSelectionListener(this));
	}

	@Override
	protected boolean checkEnabled() {
		if (owner.getSesion().isLoggedIn() && owner.getTable() != null && owner.getTable().getSelectedRowCount() == 1) {
			final ActivoFijoDto dto = (ActivoFijoDto) owner.getTable().getSelectedPojo();
			// Only the exact status "Activo" enables it; null, "Pendiente" or any other status
			// leaves it disabled.
			return "Activo".equals(dto.getStatus());
		} else {
			return false;
		}
	}

	protected void doAction(ActionEvent e) {
		owner.showDepreciaciones();
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(checkEnabled());
	}

}
