/*
 * Action that calls editarImpuestosCfdi on its CobroFactorajeDialog owner.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public final class TaxBreakdownAction  extends DefaultAction{
	
	final CobroFactorajeDialog owner;
	protected TaxBreakdownAction(CobroFactorajeDialog owner){
		this.owner=owner;
	}	

	/**
	 * Unlike AssignCommissionsAction, init adds no selection listener and does not override
	 * checkEnabled, so nothing here changes its enabled state.
	 */
	public void init() {
		putValue(NAME, "Desglose de Impuestos del Factor");
		putValue(SHORT_DESCRIPTION,"Muestra el desglose de impuestos del CFDI del Factor con opción a modificarlos");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/text_italic.png"));
	}

	protected void doAction(ActionEvent e) {
		owner.editarImpuestosCfdi();
	}
}
