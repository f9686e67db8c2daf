/*
 * "XML" action for received retention-payment records that downloads the file through
 * RetencionPagoRecibidaPanel.downloadXml. It is enabled only for exactly one selected row whose
 * RetencionPagoRecibidoDto has an xmlId above zero. A RetencionPagoRecibidoXmlSelectionListener
 * re-checks this on each TABLE_ROW_SELECTION change.
 */
package com.belnovio.cofac.ingreso.actions;

import com.belnovio.cofac.dto.empresa.cfdi.retencionpago.RetencionPagoRecibidoDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class RetencionPagoRecibidoXmlAction extends DefaultAction {

	final RetencionPagoRecibidaPanel owner;
	
	RetencionPagoRecibidoXmlAction(RetencionPagoRecibidaPanel owner) {
		this.owner = owner;
	}
	
	@Override
	public void init() {
		this.setEnabled(this.checkEnabled());
		this.putValue(Action.NAME, "XML");
		this.putValue(Action.SHORT_DESCRIPTION, "Mostrar archivo XML");
		this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/belnovio/cofac/valkyrie/resources/images/16x16/xml_icon.png"));
		this.owner.addPropertyChangeListener("TABLE_ROW_SELECTION", new RetencionPagoRecibidoXmlSelectionListener(this));
	}

	@Override
	protected boolean checkEnabled() {
		// The table and single-row checks must stay ahead of the cast, so the selected pojo is
		// only read when exactly one row is chosen.
		return this.owner.getState().isAllowed() && 
			this.owner.getTable() != null && 
			this.owner.getTable().getSelectedRowCount() == 1 && 
			((RetencionPagoRecibidoDto)this.owner.getTable().getSelectedPojo()).getXmlId() > 0;
	}

	@Override
	protected void doAction(ActionEvent e) {
		this.owner.downloadXml();
	}

}
