/*
 * "Mostrar Acuse" action that asks the income panel to download the SAT cancellation
 * acknowledgment for the selected CFDI. It is enabled only when a single selected row has status
 * "Cancelado" or "En Proceso". On init it registers a NewSeveranceAction for TABLE_ROW_SELECTION.
 */
package com.belnovio.cofac.ingreso.actions;

import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class MostrarAcuseAction extends DefaultAction {

	final IngresoFacturasPanel owner;
	
	MostrarAcuseAction(IngresoFacturasPanel owner) {
		this.owner = owner;
	}
	
	@Override
	public void init() {
		this.setEnabled(this.checkEnabled());
		this.putValue(Action.NAME, "Mostrar Acuse");
		this.putValue(Action.SHORT_DESCRIPTION, "Muestra el acuse de cancelación del SAT");
		this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/belnovio/cofac/valkyrie/resources/images/16x16/pdf_icon.png"));
		this.owner.addPropertyChangeListener("TABLE_ROW_SELECTION", new NewSeveranceAction(this));
	}

	@Override
	protected void doAction(ActionEvent e) {
		this.owner.downloadAcuseCancelacion();
	}

	@Override
	protected boolean checkEnabled() {
		// Exactly one row must be selected because getSelectedIngreso yields one DTO; with two
		// cancelled rows selected this still returns false.
		if(this.owner.getState().isAllowed() && this.owner.getTable() != null && this.owner.getTable().getSelectedRowCount() == 1) {
			IngresoDto dto = this.owner.getSelectedIngreso();
			return "Cancelado".equals(dto.getStatus()) || "En Proceso".equals(dto.getStatus());
		}
		return false;
	}

}
