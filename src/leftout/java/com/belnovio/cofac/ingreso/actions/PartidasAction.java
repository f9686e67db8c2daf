/*
 * "Partidas" action for the received CFDIs view that shows the line items of the selection. It is
 * enabled when the view state allows it, a table exists and at least one row is selected. It
 * re-checks this on ReceivedCfdis observer notifications and on TABLE_ROW_SELECTION changes
 * through a PartidasSelectionListener.
 */
package com.belnovio.cofac.ingreso.actions;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class PartidasAction extends DefaultAction implements Observer {

	final ReceivedCfdis owner;
	
	PartidasAction(ReceivedCfdis owner) {
		this.owner = owner;
	}
	
	@Override
	public void init() {
		this.setEnabled(this.checkEnabled());
		this.owner.addObserver(this);
		this.putValue(Action.NAME, "Partidas");
		this.putValue(Action.SHORT_DESCRIPTION, "Mostrar Partidas");
		this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_view_columns.png"));
		this.owner.addPropertyChangeListener("TABLE_ROW_SELECTION", new PartidasSelectionListener(this));
	}

	@Override
	protected void doAction(ActionEvent e) {
		this.owner.showPartidas();
	}

	@Override
	protected boolean checkEnabled() {
		// Any nonzero selection counts, so a multi-row selection keeps the action enabled, unlike
		// the single-row XML actions.
		return this.owner.getState().isAllowed() && this.owner.getTable() != null && this.owner.getTable().getSelectedRowCount() > 0;
	}

	@Override
	public void update(Observable o, Object arg) {
		this.setEnabled(this.checkEnabled());
	}

}
