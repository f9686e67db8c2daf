/*
 * Moves the employee selected in an EmployeeCatalog to the assimilated-fee regime by calling
 * moveToAssimilated. The action is enabled only while the panel's permissions allow it and exactly
 * one table row is selected. init sets that state, registers this action as an observer of the
 * panel so update can recheck it on each notification, and adds a PropertyEnabledListener for the
 * panel's TABLE_ROW_SELECTION events.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

class AssimilableAction extends DefaultAction implements Observer {
	
	AssimilableAction(EmployeeCatalog panel) {
		this.panel= panel;
	}
	
	protected void init() {
		setEnabled(checkEnabled());
		panel.registerObserver(this);
		putValue(Action.NAME, "Asimilables");
		putValue(Action.SHORT_DESCRIPTION, "Mover el empleado al régimen de honorarios asimilables");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/database_go.png"));
		panel.addListener("TABLE_ROW_SELECTION", new PropertyEnabledListener(this));
	}
	
	@Override
	protected boolean checkEnabled() {
		return panel.getPermissions().isAllowed() &&
			panel.getTable()!=null && panel.getTable().getSelectedRowCount()==1;
	}
	
	protected void doAction(ActionEvent e) {
		panel.moveToAssimilated();
	}
	
	@Override
	public void update(Observable o, Object arg) {
		setEnabled(checkEnabled());
	}
	
	final EmployeeCatalog panel;
}
