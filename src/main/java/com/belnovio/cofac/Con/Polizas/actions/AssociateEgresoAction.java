/*
 * Icon-only action bound to one depreciation row that asks the owning dialog to select a fiscal
 * payment for that row. It stays enabled only while the row can still take one, and re-checks
 * whenever the row fires a pago change.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class AssociateEgresoAction extends DefaultAction {
	DepreciacionRow item;
	final ActivoFijoDepreciacionDialog owner;
	AssociateEgresoAction(ActivoFijoDepreciacionDialog owner,DepreciacionRow aItem)
	{
		// Init runs here after owner and item are assigned, because it reads item to register the
		// pago listener.
		super(false);
		this.owner=owner;
		this.item=aItem;
		init();
	}

	@Override
	protected void init() {
		putValue(Action.NAME, "");
		putValue(Action.SHORT_DESCRIPTION, "Asocia el egreso del mes con uno realizado manualmente");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_link.png"));
		setEnabled(this.checkEnabled());
		this.item.addPropertyChangeListener("pago", e -> setEnabled(checkEnabled()));
	}

	@Override
	public void doAction(ActionEvent e) {
		this.owner.selectPagoFiscal(item);
	}

	@Override
	protected boolean checkEnabled() {
		// Both conditions are needed: a fiscal depreciation must be present and pagoId must be 0.
		// A pagoId of 7 or a null fiscal depreciation disables the action.
		return (item.depreciacion.getDepreciacionFiscal()!=null && item.depreciacion.getPagoId()==0);
	}
}
