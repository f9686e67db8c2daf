/*
 * Action on the imported-sales screen that calls searchSale when clicked. It is enabled only while
 * no sale is loaded, and observer updates and actualizar events refresh that state.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;
import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;
import javax.swing.Action;

/**
 * Looks up the ticket typed in the series and folio fields. Enabled with permission and an
 * assigned register while no sale is loaded.
 */
final class SearchSaleAction extends DefaultAction implements Observer {
	final ImportedSalesInvoiceScreen owner;

	SearchSaleAction(final ImportedSalesInvoiceScreen owner) {
		this.owner = owner;
		super();
	}

	public void init() {
		setEnabled(checkEnabled());
		owner.registerObserver(this);
		putValue(Action.NAME, "Buscar");
		putValue(Action.SHORT_DESCRIPTION, "Buscar venta");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/find.png"));
		owner.addListener("actualizar", new ActionEnabler(this));
	}

	@Override
	protected boolean checkEnabled() {
		// Example: once a ticket is loaded, getSale() is non-null, so the check is false and
		// searching stays off until the sale is cleared.
		return owner.getSession().hasPermission() && owner.hasCashRegister() && owner.getSale() == null;
	}

	protected void doAction(final ActionEvent e) {
		// The event is ignored; the owner reads the series and folio fields itself.
		owner.searchSale();
	}

	@Override
	public void update(final Observable o, final Object arg) {
		setEnabled(checkEnabled());
	}
}
