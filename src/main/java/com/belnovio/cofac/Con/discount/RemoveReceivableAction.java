/*
 * Turns the removal of the selected receivables in DiscountApplyDialog into an action, which is
 * enabled only while accountTable has at least one selected row.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public final class RemoveReceivableAction extends DefaultAction {
	final DiscountApplyDialog owner;

	protected RemoveReceivableAction(final DiscountApplyDialog owner) {
		super();
		this.owner = owner;
	}

	/**
	 * accountTable must already be built when this runs; the listener added to its selection model
	 * lets the enabled state follow later selection changes.
	 */
	public void init() {
		this.setEnabled(this.checkEnabled());
		this.putValue(Action.NAME, "Quitar");
		this.putValue(Action.SHORT_DESCRIPTION, "Quitar CxC a la que se aplicaría un descuento");
		this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_delete.png"));
		owner.accountTable.getSelectionModel()
				.addListSelectionListener(new TableSelectionEnabler2(this));
	}

	protected void doAction(final ActionEvent e) {
		owner.removeSelected();
	}

	@Override
	protected boolean checkEnabled() {
		 // One or more selected rows enable the action, so removeSelected is never triggered
		 // through it while nothing is selected.
		 return (owner.accountTable.getSelectedRowCount() > 0);
	}
}
