/*
 * Toolbar action that calls editCustomer on the sales screen. init sets the enabled state, and
 * observer notifications and the screen's "actualizar" event recompute it. Once an income exists,
 * for example after a cancellation fires "actualizar", the action turns off.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;
import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;
import javax.swing.Action;

/**
 * Enabled only with permission, an editable screen, a loaded sale and a customer assigned, so it
 * is the counterpart of AddCustomerAction.
 */
final class EditCustomerAction extends DefaultAction implements Observer {

	final ImportedSalesInvoiceScreen owner;

	EditCustomerAction(ImportedSalesInvoiceScreen screen) {
		this.owner = screen;
		super();
	}

	public void init() {
		setEnabled(checkEnabled());
		owner.registerObserver(this);
		putValue(Action.NAME, "Modificar");
		putValue(Action.SHORT_DESCRIPTION, "Modificar cliente");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_edit.png"));
		owner.addListener("actualizar", new EnabledRefreshListener3(this));
	}

	protected boolean checkEnabled() {
		// Requires that no income exists yet, so the customer of a sale that already has an income
		// cannot be changed here.
		return owner.getSession().isAllowed()
				&& owner.getIncome() == null
				&& owner.getSale() != null
				&& owner.getCustomer() != null;
	}

	protected void doAction(ActionEvent evt) {
		owner.editCustomer();
	}

	public void update(Observable o, Object arg) {
		setEnabled(checkEnabled());
	}
}
