/*
 * "XML" action for the received-CFDI table. It is enabled only for exactly one selected row whose
 * EgresoDto has a positive xmlId, and running it asks ReceivedCfdis to open that XML. An
 * EgresoXmlSelectionListener re-evaluates enablement on every TABLE_ROW_SELECTION change.
 */
package com.belnovio.cofac.ingreso.actions;

import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class EgresoXmlAction extends DefaultAction {

	final ReceivedCfdis owner;
	
	EgresoXmlAction(ReceivedCfdis owner) {
		this.owner = owner;
	}
	
	@Override
	public void init() {
		this.setEnabled(this.checkEnabled());
		this.putValue(Action.NAME, "XML");
		this.putValue(Action.SHORT_DESCRIPTION, "Mostrar archivo XML");
		this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/belnovio/cofac/valkyrie/resources/images/16x16/xml_icon.png"));
		this.owner.addPropertyChangeListener("TABLE_ROW_SELECTION", new EgresoXmlSelectionListener(this));
	}

	@Override
	protected boolean checkEnabled() {
		// The row-count test runs before the cast, so the selected pojo is read only when exactly
		// one row is chosen; an xmlId of 0 or less keeps the action disabled.
		return this.owner.getState().isAllowed() && 
			this.owner.getTable() != null && 
			this.owner.getTable().getSelectedRowCount() == 1 && 
			((EgresoDto)this.owner.getTable().getSelectedPojo()).getXmlId() > 0;
	}

	@Override
	protected void doAction(ActionEvent e) {
		this.owner.openXml();
	}

}
