/*
 * Action on the CFDI duplicates panel that shows the deductions of the selected CFDIs. Unlike the
 * payroll actions it accepts any nonzero number of selected rows. It follows the panel as an
 * Observer and also listens directly to the cfdiTable selection model through
 * SelectionEnablerListener2.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class DeductionsAction extends DefaultAction implements Observer {

	final CfdiDuplicatesPanel owner;

	DeductionsAction(final CfdiDuplicatesPanel owner) {
		this.owner = owner;
	}

	public void init() {
		this.setEnabled(this.checkEnabled());
		this.owner.addObserver(this);
		this.putValue(Action.NAME, "Deducciones");
		this.putValue(Action.SHORT_DESCRIPTION, "Mostrar las deducciones de los CFDIs seleccionados");
		this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_row_delete.png"));
		// cfdiTable is dereferenced directly here and in checkEnabled, so it must be non-null
		// before init runs.
		owner.cfdiTable.getSelectionModel().addListSelectionListener(new SelectionEnablerListener2(this));
	}

	@Override
	protected void doAction(final ActionEvent e) {
		this.owner.showDeductionsViewer();
	}

	@Override
	protected boolean checkEnabled() {
		// Enabled when connected and at least one row is selected.
		return this.owner.getContext().isConnected() && this.owner.cfdiTable.getSelectedRowCount() > 0;
	}

	@Override
	public void update(final Observable o, final Object arg) {
		this.setEnabled(this.checkEnabled());
	}
}
