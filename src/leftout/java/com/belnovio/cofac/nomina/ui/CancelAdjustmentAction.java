/*
 * Action that cancels the scheduled adjustment of the selected annual payroll rows. It is enabled
 * only when every selected row already has an adjustment.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.dto.empresa.nominas.CalculoAnualNominaDto;
import com.belnovio.common.util.ResourceUtils;
import com.belnovio.cofac.accountpicker.BaseAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class CancelAdjustmentAction extends BaseAction {
	final AnnualPayrollPanel owner;
	
	CancelAdjustmentAction(AnnualPayrollPanel owner) {
		super(owner.getContext().getWindow());
		this.owner = owner;
	}
	
	@Override
	public void init() {
		this.setEnabled(this.computeEnabled());
		this.putValue(Action.NAME, "Cancelar Ajuste");
		this.putValue(Action.SHORT_DESCRIPTION, "Elimina la programaci\u00f3n del ajuste");
		this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/delete.png"));
		// Selection changes on the panel's table trigger re-evaluation through a JsonExtrasHelper
		// built on this action. The table must already exist when init runs.
		this.owner.getTable().getSelectionModel().addListSelectionListener(new JsonExtrasHelper(this));
	}
	
	@Override
	protected boolean computeEnabled() {
		// Three selected rows with one whose getAjuste is null return false from the loop. No
		// selection, or no table, also gives false.
		if(this.owner.getTable()!=null && this.owner.getTable().getSelectedRowCount()>0){
			for (CalculoAnualNominaDto dto : owner.getSelectedRows()) {
				if(dto.getAjuste()==null){
					return false;
				}
			}
			return true;
		}else{
			return false;
		}
	}

	@Override
	protected void doAction(ActionEvent e) {
		this.owner.cancelAdjustment();
	}

}
