/*
 * Toolbar action that asks the owner panel to reverse a fixed asset's activation through
 * desactivarActivo, which the description says returns it to "Pendiente". It is an observer of the
 * owner and listens for row selection, and each owner notification recomputes the enabled state.
 * It is enabled only for a single selected asset whose status is exactly "Activo".
 */
package com.belnovio.cofac.activofijo.baja;

import com.belnovio.cofac.dto.empresa.contabilidad.ActivoFijoDto;
import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class DesactivarActivoAction extends BaseAction implements Observer {

	final ActivoFijoPanel owner;

	DesactivarActivoAction(ActivoFijoPanel owner) {
		this.owner = owner;
		// The BaseAction key comes from the owner's settings, so the owner must already have its
		// settings when this action is constructed.
		super(owner.getSettings().getActionKey());
	}

	@Override
	protected void init() {
		setEnabled(checkEnabled());
		owner.addObserver(this);
		putValue(Action.NAME, "Desactivar");
		putValue(Action.SHORT_DESCRIPTION, "Cancelar activación del activo fijo y regresarlo al status 'Pendiente'");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/edit-undo.png"));
		owner.addListener("TABLE_ROW_SELECTION", new DesactivarSelectionListener(this));
	}

	@Override
	protected boolean checkEnabled() {
		if (owner.getSesion().isLoggedIn() && owner.getTable() != null && owner.getTable().getSelectedRowCount() == 1) {
			final ActivoFijoDto dto = (ActivoFijoDto) owner.getTable().getSelectedPojo();
			// Assets in any other status, including "Pendiente" or null, have no activation to
			// reverse here, so the action stays disabled.
			return "Activo".equals(dto.getStatus());
		} else {
			return false;
		}
	}

	@Override
	protected void doAction(ActionEvent e) {
		// The owner does the actual deactivation; this action only triggers it.
		owner.desactivarActivo();
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(checkEnabled());
	}

}
