/*
 * Toolbar action that calls cancelInvoice on the sales screen. init sets the enabled state, and
 * the state is recomputed on observer notifications and on the screen's "actualizar" event, which
 * CancelStampTask fires after a cancellation so the actions reflect the cancelled sale.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;
import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;
import javax.swing.Action;

/**
 * Cancels the CFDI of the loaded sale, or deletes it when it was never stamped. Enabled with
 * permission once the sale has an income.
 */
final class CancelCfdiAction extends DefaultAction implements Observer {
	final ImportedSalesInvoiceScreen owner;

	CancelCfdiAction(final ImportedSalesInvoiceScreen owner) {
		this.owner = owner;
		super();
	}

	public void init() {
		setEnabled(checkEnabled());
		owner.registerObserver(this);
		putValue(Action.NAME, "Cancelar");
		putValue(Action.SHORT_DESCRIPTION, "Cancelar el CFDI de la venta");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/cancel.png"));
		owner.addListener("actualizar", new EnabledRefreshListener2(this));
	}

	@Override
	protected boolean checkEnabled() {
		// The checks short-circuit, so getSale and getIncome are read only when the session has
		// permission.
		return owner.getSession().hasPermission() && owner.getSale() != null && owner.getIncome() != null;
	}

	protected void doAction(final ActionEvent e) {
		owner.cancelInvoice();
	}

	@Override
	public void update(final Observable o, final Object arg) {
		setEnabled(checkEnabled());
	}
}
