/*
 * Action that deletes the discount selected in a DiscountDetailDialog's table by calling
 * deleteSelectedDiscount, and is enabled only while exactly one row is selected.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public final class DeleteDiscountAction2 extends DefaultAction{
	final DiscountDetailDialog owner;

	protected DeleteDiscountAction2(DiscountDetailDialog owner){
		this.owner=owner;
	}
	
	public void init() {
		putValue(NAME,"Eliminar");
		putValue(SHORT_DESCRIPTION,"Eliminar el descuento en la cuenta seleccionada");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_delete.png"));
		setEnabled(checkEnabled());
		// The listener receives this action and is attached to the table's selection model.
		owner.discountTable.getSelectionModel().addListSelectionListener(new TableSelectionEnabler(this));
	}
	
	@Override
	protected boolean checkEnabled(){
		return owner.discountTable.getSelectedRowCount()==1;
	}

	protected void doAction(ActionEvent e) {
		owner.deleteSelectedDiscount();
	}
}
