/*
 * Delete action for a discount detail dialog. It is enabled only while exactly one discount row is
 * selected, which a selection listener added in init keeps current. Triggering it hands the
 * deletion to the owner.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public final class DeleteDiscountAction extends DefaultAction { final DiscountDetailDialog2 owner;

	protected DeleteDiscountAction(DiscountDetailDialog2 owner) {
		this.owner = owner;
	}

	public void init() {
		putValue("Name", "Eliminar");
		putValue("ShortDescription", "Eliminar el descuento en la cuenta seleccionada");
		putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/table_delete.png"));
		// The initial state is computed before the listener is attached, so it matches whatever is
		// already selected.
		setEnabled(checkEnabled());
		this.owner.discountTable.getSelectionModel().addListSelectionListener(new TableSelectionEnabler3(this));
	}

	@Override
	protected boolean checkEnabled() {
		// Both zero and several selected rows disable the action.
		return this.owner.discountTable.getSelectedRowCount() == 1;
	}

	protected void doAction(ActionEvent e) {
		this.owner.deleteSelectedDiscount();
	} }
