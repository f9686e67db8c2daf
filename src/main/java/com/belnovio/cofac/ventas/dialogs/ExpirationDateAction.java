/*
 * Command in ExchangeReturnDialog that calls assignExpiration. It is enabled only for a single
 * selected row whose product is perishable and whose devolverReal is above zero.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.ventas.support.DevolverFila;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class ExpirationDateAction extends SingleSelectionAction {
	
	final ExchangeReturnDialog owner;

	ExpirationDateAction(final ExchangeReturnDialog owner) {
		super(owner);
		this.owner = owner;
	}

	@Override
	public void init(){
		this.putValue(Action.NAME, "F10 Caducidad"	);
		this.putValue(Action.SHORT_DESCRIPTION, "Asigna la fecha de caducidad a los productos que reingresan a inventario");
		this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/calendar_view_day.png"));
		
		// Re-checks enablement whenever the owner fires a devolverReal property change, because
		// that value can change while the selection stays the same.
		owner.addPropertyChangeListener("devolverReal", event -> setEnabled(checkEnabled()));
		super.init();
	}

	@Override
	protected void doAction(ActionEvent e) {
		this.owner.assignExpiration();
	}
	
	@Override
	protected boolean checkEnabled() {
		if (super.checkEnabled( )) {
			final DevolverFila reference = this.owner.productosTable.getSelectedPojo();
			// A perishable row whose devolverReal goes from 0 to 2 becomes eligible, while a
			// non-perishable row never does.
			return reference.getSupport().isProductoPerecedero() && NumericUtils.gtZero(reference.getDevolverReal());
		}
		return false;
	}

}
