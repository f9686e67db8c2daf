/*
 * Icon-only action for one depreciation row. It is enabled only while the row's depreciation has a
 * pagoId above zero, rechecks this on every pago property change of the row, and when triggered
 * hands the row to the owner's editPago.
 */
package com.belnovio.cofac.assetdisposal.dialog;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

class EditDepreciationAction extends DefaultAction {
	DepreciationRowPanel entry;
	final DepreciacionActivoDialog owner;

	EditDepreciationAction(DepreciacionActivoDialog owner, DepreciationRowPanel entry) {
		super(false);
		this.owner = owner;
		this.entry = entry;
		// init runs after both fields are set because it reads entry.
		init();
	}

	protected void init() {
		putValue("Name", "");
		putValue("ShortDescription", "Modificar egreso de la depreciaci\u00f3n fiscal");
		putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/table_edit.png"));
		setEnabled(checkEnabled());
		entry.addPropertyChangeListener("pago", e -> setEnabled(checkEnabled()));
	}

	public void doAction(ActionEvent evt) {
		owner.editPago(entry);
	}

	@Override
	protected boolean checkEnabled() {
		return entry.depreciation.getPagoId() > 0;
	}
}
