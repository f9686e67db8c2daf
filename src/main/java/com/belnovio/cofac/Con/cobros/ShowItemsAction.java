/*
 * Action that shows the line items of the CFDI behind the selected receivable through the panel's
 * showPartidas. It is enabled with an active session and at least one selected row. It refreshes
 * both as the panel's observer and through an AdjustingCheckListener on the table selection, and
 * init attaches both.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class ShowItemsAction extends DefaultAction implements Observer {

	final ReceivablesPanel owner;

	ShowItemsAction(ReceivablesPanel owner) {
		super();
		this.owner = owner;
	}

	public void init() {
		setEnabled(checkEnabled());
		owner.registerObserver(this);
		putValue(NAME, "Partidas");
		putValue(SHORT_DESCRIPTION, "Mostrar partidas del CFDI que ampara la CxC");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_view_columns.png"));
		owner.getTable().getSelectionModel().addListSelectionListener(new AdjustingCheckListener(this));
	}

	protected void doAction(ActionEvent e) {
		owner.showPartidas();
	}

	@Override
	protected boolean checkEnabled() {
		return owner.getSession().isActive() && owner.getTable().getSelectedRowCount() > 0;
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(checkEnabled());
	}
}
