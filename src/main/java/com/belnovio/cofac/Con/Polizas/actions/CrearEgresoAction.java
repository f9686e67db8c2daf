/*
 * Wires one depreciation row to the dialog. A click asks the dialog to create the fiscal payment
 * for that row. The enabled state is computed on construction and recomputed each time the row
 * fires a "pago" change.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Creates the egreso of the month's fiscal depreciation; enabled while the month has a fiscal
 * depreciation and no egreso yet.
 */
class CrearEgresoAction extends DefaultAction {
	DepreciacionRow item;
	final ActivoFijoDepreciacionDialog owner;
	CrearEgresoAction(ActivoFijoDepreciacionDialog owner,DepreciacionRow aItem)
	{
		super(false);
		this.owner=owner;
		this.item=aItem;
		init();
	}

	@Override
	protected void init() {
		putValue(Action.NAME, "");
		putValue(Action.SHORT_DESCRIPTION, "Crear egreso de la depreciación fiscal");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_add.png"));
		setEnabled(this.checkEnabled());
		// Only "pago" changes refresh the state. A change to the fiscal depreciation alone leaves
		// the enabled flag stale until the next "pago" event.
		this.item.addPropertyChangeListener("pago", e -> setEnabled(checkEnabled()));
	}

	@Override
	public void doAction(ActionEvent e) {
		this.owner.createPagoFiscal(item);
	}

	@Override
	protected boolean checkEnabled() {
		return (item.depreciacion.getDepreciacionFiscal()!=null && item.depreciacion.getPagoId()==0);
	}
}
