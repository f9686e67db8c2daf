/*
 * Licensed action that has EmployeeCatalog schedule a salary change for the selected employees. It
 * is enabled only when a company is open, at least one row is selected and every selected employee
 * has status "Alta". The check runs again when the panel notifies its observers and on its
 * TABLE_ROW_SELECTION event.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class ScheduleSalaryChangeAction extends LicensedAction implements Observer {
	final EmployeeCatalog parent;

	ScheduleSalaryChangeAction(EmployeeCatalog parent) {
		// parent is set before super(), which reads the license from it.
		this.parent=parent;
		super(parent.getLicenseManager().getLicense());
	}
	@Override
	protected void initialize() {
		setEnabled(isEnabledAfterAction());
		parent.registerObserver(this);
		putValue(Action.NAME, "Programar");
		putValue(Action.SHORT_DESCRIPTION, "Agregar/Programar nuevo cambio de salario");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/calendar_add.png"));
		parent.addListener("TABLE_ROW_SELECTION",new PropertyEnabledListener2(this));
	}
	@Override
	protected boolean isEnabledAfterAction() {
		if(!parent.getCompanyContext().hasCompany())
			return false;
		if(parent.getTable()==null || parent.getTable().getSelectedRowCount()<=0)
			return false;
		// The raw-list cast is unchecked, so a selected element that is not an EmpleadoNominaDto
		// throws ClassCastException here. Example: with one "Alta" row and one "En Proceso" row
		// selected, the loop returns false at the second row.
		for(EmpleadoNominaDto dto:(List<EmpleadoNominaDto>)(List)parent.getTable().getSelectedPojos()) {
			if(!"Alta".equals(dto.getStatus() ))
				return false;
		}
		return true;
	}
	@Override
	protected void perform(ActionEvent e) {
		parent.scheduleSalaryChange();
	}
	@Override
	public void update(Observable o, Object arg) {
		setEnabled(isEnabledAfterAction() );
	}
}
