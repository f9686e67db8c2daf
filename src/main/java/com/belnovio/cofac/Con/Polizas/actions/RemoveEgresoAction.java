/*
 * Defines an icon-only action that asks ActivoFijoDepreciacionDialog.deletePagoFiscal to remove
 * the payment tied to one DepreciacionRow. It enables itself from the row's depreciacion pagoId.
 * It also listens to the row's "pago" property to refresh that state.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class RemoveEgresoAction extends DefaultAction {
	DepreciacionRow item;
	final ActivoFijoDepreciacionDialog owner;
	RemoveEgresoAction(ActivoFijoDepreciacionDialog owner,DepreciacionRow aItem)
	{
		super(false);
		this.owner=owner;
		this.item=aItem;
		// init runs here, after item is assigned, because it reads item and registers a listener
		// on it.
		init();
	}

	@Override
	protected void init() {
		putValue(Action.NAME, "");
		putValue(Action.SHORT_DESCRIPTION, "Eliminar egreso de la depreciación fiscal");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_delete.png"));
		setEnabled(this.checkEnabled());
		this.item.addPropertyChangeListener("pago", e -> setEnabled(checkEnabled()));
	}

	@Override
	public void doAction(ActionEvent e) {
		this.owner.deletePagoFiscal(item);
	}

	@Override
	protected boolean checkEnabled() {
		// A pagoId of 0 or less means there is no payment to remove, so the action is disabled.
		return item.depreciacion.getPagoId()>0;
	}
}
