/*
 * Single-selection command in ExchangeReturnDialog, labelled F6, that calls the owner's
 * subtractRealQuantity, which its description says lowers the quantity to return by one.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class DecrementReturnAction extends SingleSelectionAction {
	
	final ExchangeReturnDialog owner;

	DecrementReturnAction(final ExchangeReturnDialog owner) {
		super(owner);
		this.owner = owner;
	}

	@Override
	public void init(){
		this.putValue(Action.NAME, "F6 -Entregado"	);
		this.putValue(Action.SHORT_DESCRIPTION, "Disminuye en 1 la cantidad a devolver sobre la cantidad entregada");
		this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/arrow_down.png"));
		// The inherited init runs only after the name, description and icon are set.
		super.init();
	}

	@Override
	protected void doAction(ActionEvent e) {
		this.owner.subtractRealQuantity();
	}

}
