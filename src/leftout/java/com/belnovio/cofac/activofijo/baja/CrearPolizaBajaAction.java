/*
 * Toolbar action that asks the owner panel to create the accounting poliza for a fixed asset's
 * disposal. init sets the enabled state, label and icon and registers a row-selection listener on
 * the owner, and doAction hands the work to the owner's crearPolizaBaja.
 */
package com.belnovio.cofac.activofijo.baja;

import com.belnovio.cofac.dto.empresa.contabilidad.ActivoFijoDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class CrearPolizaBajaAction extends DefaultAction {

	final ActivoFijoPanel owner;

	CrearPolizaBajaAction(ActivoFijoPanel owner) {
		this.owner = owner;
		super();
	}

	protected void init() {
		setEnabled(checkEnabled());
		putValue(Action.NAME, "Crear Póliza");
		putValue(Action.SHORT_DESCRIPTION, "Crear póliza contable de la baja del activo");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_add.png"));
		// This action is not added as an observer of the owner, so only this listener and init
		// feed its enabled state.
		owner.addListener("TABLE_ROW_SELECTION", new CrearPolizaSelectionListener(this));
	}

	public void doAction(ActionEvent e) {
		owner.crearPolizaBaja();
	}

	@Override
	protected boolean checkEnabled() {
		if (owner.getSesion().isLoggedIn() && owner.getTable() != null && owner.getTable().getSelectedRowCount() == 1) {
			final ActivoFijoDto dto = (ActivoFijoDto) owner.getTable().getSelectedPojo();
			// Enabled only while the selected asset has no disposal date; once one is set, the
			// action is disabled.
			return dto.getFechaBaja() == null;
		} else {
			return false;
		}
	}
}
