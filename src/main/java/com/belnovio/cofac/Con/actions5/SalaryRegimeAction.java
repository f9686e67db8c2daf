/*
 * Action that has AsimiladosCatalog move the selected employee to the salaries regime. It is
 * enabled only with a company and exactly one selected row. The check runs again when the panel
 * notifies its observers, and on the panel's TABLE_ROW_SELECTION event through a
 * PropertyChangeEnabler2.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

class SalaryRegimeAction extends DefaultAction  implements Observer{
	final AsimiladosCatalog panel;
	SalaryRegimeAction(AsimiladosCatalog panel){
		// Set before super() so the panel is available if the base constructor calls init().
		this.panel=panel;
		super();
	}
	@Override
	protected void init() {
		setEnabled(checkEnabled());
		panel.registerObserver(this);
		putValue(Action.NAME, "Sueldos");
		putValue(Action.SHORT_DESCRIPTION, "Mover el empleado al régimen de sueldos y salarios");
		putValue(Action.SMALL_ICON,ResourceUtils.getImage("com/famfamfam/silk/database_go.png") );
		panel.addListener("TABLE_ROW_SELECTION",new PropertyChangeEnabler2(this));
	}
	@Override
	protected boolean checkEnabled() {
		// Exactly one row is required: selecting two or more disables the action.
		return panel.getCompanyContext().hasCompany() && panel.getTable()!=null &&  panel.getTable().getSelectedRowCount()==1;
	}
	@Override
	protected void doAction(ActionEvent e) {
		panel.moveToSalaries();
	}
	@Override
	public void update(Observable o, Object arg) {
		setEnabled(checkEnabled());
	}	
}
