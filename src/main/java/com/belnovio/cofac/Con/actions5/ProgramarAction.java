/*
 * Licensed action on the asimilados catalog that schedules a salary change for one employee
 * through scheduleSalaryChange. It is re-evaluated at initialization, on observer notifications
 * and on the catalog's TABLE_ROW_SELECTION events.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.common.util.ResourceUtils;
import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class ProgramarAction extends LicensedAction implements Observer {
	final AsimiladosCatalog owner;

	ProgramarAction(AsimiladosCatalog owner) {
		super(owner.getAppContext().getLicense());
		this.owner = owner;
	}

	@Override
	protected void initialize() {
		setEnabled(isEnabledAfterAction());
		owner.registerObserver(this);
		putValue(NAME, "Programar");
		putValue(SHORT_DESCRIPTION, "Agregar/Programar nuevo cambio de ingreso");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/calendar_add.png"));
		owner.addListener("TABLE_ROW_SELECTION", new EnabledUpdateListener(this));
	}

	@Override
	protected boolean isEnabledAfterAction() {
		// Enabled only for a user with write permission and exactly one row selected whose status
		// equals "Alta"; a missing table, zero or several selected rows, or any other status
		// disables it.
		if (owner.getPermissions().canWrite() && owner.getTable() != null && owner.getTable().getSelectedRowCount() == 1) {
			EmpleadoNominaDto dto = owner.getTable().getSelectedPojo();
			return "Alta".equals(dto.getStatus());
		}
		return false;
	}

	@Override
	protected void perform(ActionEvent e) {
		this.owner.scheduleSalaryChange();
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(isEnabledAfterAction());
	}
}
