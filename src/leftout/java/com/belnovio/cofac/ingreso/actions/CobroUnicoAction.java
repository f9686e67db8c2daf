/*
 * Menu entry that registers one combined collection for several selected CFDIs. The panel does the
 * work in registerCobroUnico, while this class decides availability in isEnabledForMultiple, which
 * an EnableOnChangeListener re-checks on each TABLE_ROW_SELECTION change.
 */
package com.belnovio.cofac.ingreso.actions;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.update.LicenseInfo;

import java.awt.event.ActionEvent;
import java.util.Iterator;

import javax.swing.Action;

class CobroUnicoAction extends BaseAction {

	final IngresoFacturasPanel owner;
	
	CobroUnicoAction(IngresoFacturasPanel owner, LicenseInfo licence) {
		super(licence);
		this.owner = owner;
	}
	
	@Override
	protected void configure() {
		this.putValue(Action.NAME, "Realizar Cobro Único de los CFDI's");
		this.putValue(Action.SHORT_DESCRIPTION, "Realizar un solo cobro de todos los CFDI's seleccionados");
		this.owner.addPropertyChangeListener("TABLE_ROW_SELECTION", new EnableOnChangeListener(this));
	}

	@Override
	protected boolean isEnabledForMultiple() {
		// More than one row must be selected, so a single selection always returns false and this
		// entry never applies to one CFDI.
		if(this.owner.getState().isAllowed() && 
			this.owner.getTable() != null && 
			this.owner.getTable().getSelectedRowCount() > 1) {
			Iterator<IngresoDto> it = this.owner.getSelectedIngresos().iterator();
			IngresoDto dto;
			while(it.hasNext()) {
				dto = (IngresoDto)it.next();
				// One CFDI with any bank status, or of a type other than "ingreso", disables the
				// action for the whole selection.
				if(dto.getStatusBanco() != null || !"ingreso".equals(dto.getTipoComprobante())) return false;
			}
			return true;
		}
		return false;
	}

	@Override
	public void performAction(ActionEvent e) {
		this.owner.registerCobroUnico();
	}

}
