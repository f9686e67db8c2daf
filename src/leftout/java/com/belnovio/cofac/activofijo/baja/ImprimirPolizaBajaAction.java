/*
 * Toolbar action that asks the owner panel to print the disposal poliza of the selected fixed
 * asset. init sets the enabled state, label and icon and adds a row-selection listener, and
 * doAction delegates to imprimirPolizaBaja.
 */
package com.belnovio.cofac.activofijo.baja;

import com.belnovio.cofac.dto.empresa.contabilidad.ActivoFijoDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class ImprimirPolizaBajaAction extends DefaultAction {

	final ActivoFijoPanel owner;

	ImprimirPolizaBajaAction(ActivoFijoPanel owner) {
		this.owner = owner;
		super();
	}

	protected void init() {
		setEnabled(checkEnabled());
		putValue(Action.NAME, "Imprimir Póliza");
		putValue(Action.SHORT_DESCRIPTION, "Imprimir póliza contable de la baja del activo");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/printer.png"));
		owner.addListener("TABLE_ROW_SELECTION", new ImprimirSelectionListener(this));
	}

	public void doAction(ActionEvent e) {
		owner.imprimirPolizaBaja();
	}

	@Override
	protected boolean checkEnabled() {
		if (owner.getSesion().isLoggedIn() && owner.getTable() != null && owner.getTable().getSelectedRowCount() == 1) {
			final ActivoFijoDto dto = (ActivoFijoDto) owner.getTable().getSelectedPojo();
			// Enabled only when a disposal poliza exists, shown by a positive poliza id; 0 or a
			// negative id disables printing.
			return dto.getPolizaBajaId() > 0;

		} else {
			return false;
		}
	}
}
