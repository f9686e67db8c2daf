/*
 * Asks an EmployeeCatalog to generate the contract of the selected employee. The action is enabled
 * only while permissions allow it and exactly one table row is selected. That state is recomputed
 * in initialize, on panel notifications through update, and on each completed selection change in
 * the panel's table.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.cofac.dto.global.LicenciaDto;
import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ContractAction extends LicensedAction implements Observer {
	ContractAction(EmployeeCatalog panel, LicenciaDto license) {
		super(license);
		this.panel= panel;
	}
	
	@Override
	protected void initialize() {
		setEnabled(isEnabledAfterAction());
		panel.registerObserver(this);
		putValue(Action.NAME, "Contrato");
		putValue(Action.SHORT_DESCRIPTION, "Muestra el contrato del empleado seleccionado");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_key.png"));
		
		// The table is dereferenced here without the null check used in isEnabledAfterAction, so
		// it must exist when initialize runs.
		panel.getTable().getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Intermediate events fired while a selection is still being adjusted are ignored;
				// only the final state triggers a recheck.
				if(!e.getValueIsAdjusting())
					setEnabled(isEnabledAfterAction());
			}
		});
	}
	
	@Override
	protected boolean isEnabledAfterAction() {
		return panel.getPermissions().isAllowed() && panel.getTable()!=null &&
			panel.getTable().getSelectedRowCount()==1;
	}
	
	@Override
	public void perform(ActionEvent e) {
		panel.generateContract();
	}
	
	@Override
	public void update(Observable o, Object arg) {
		setEnabled(isEnabledAfterAction());
	}

	final EmployeeCatalog panel;
}
