/*
 * Action that calls selectChecked on the owning OtherPaymentDialog. It is enabled only while that
 * dialog's invoiceTable has at least one selected row.
 */
package com.belnovio.cofac.assetdisposal.dialog;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public class MarkSelectedAction extends DefaultAction {

	final OtherPaymentDialog owner;

	protected MarkSelectedAction(OtherPaymentDialog owner) {
		// init() runs from the super constructor and needs the owner
		this.owner = owner;
		super();
	}

	protected void init() {
		setEnabled(checkEnabled());
		putValue("Name", "Marcar Seleccionado");
		putValue("ShortDescription", "Marcar solo los comprobantes seleccionados");
		putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/tick.png"));
		// Attaches a MarkSelectedStateListener, built around this action, to the invoice table's
		// selection model.
		owner.invoiceTable.getSelectionModel().addListSelectionListener(new MarkSelectedStateListener(this));
	}

	@Override
	protected boolean checkEnabled() {
		// Zero selected rows disables the action, and one or more enables it.
		return owner.invoiceTable.getSelectedRowCount() > 0;
	}

	protected void doAction(ActionEvent evt) {
		owner.selectChecked();
	}
}
