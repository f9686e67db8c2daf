/*
 * Action that cancels an employee's activation through the employee catalog panel, returning the
 * employee to 'En Proceso' as its tooltip says. It re-evaluates its enabled flag when the panel
 * notifies its observers and when the panel fires "TABLE_ROW_SELECTION".
 */
package com.belnovio.cofac.catalog.actions;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

 /**
  * Cancelar activación de empleado.
  */
final class DeactivateEmployeeAction extends BaseAction implements Observer {

	final EmployeeCatalogPanel owner;

	DeactivateEmployeeAction(final EmployeeCatalogPanel owner) {
		super(owner.getCatalogState().getPermission());
		this.owner = owner;
	}
	 
	@Override
	protected void init() {
		// The state is set before registering, so the action starts correct without waiting for an
		// event.
		setEnabled(shouldBeEnabled());
		owner.register(this);
		putValue(NAME, "Desactivar");
		putValue(SHORT_DESCRIPTION, "Cancelar activación del empleado y regresarlo al status 'En Proceso'");
		putValue(SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/edit-undo.png"));
		owner.addListener("TABLE_ROW_SELECTION", new ExcelSendTask(this));
	}

	@Override
	protected boolean shouldBeEnabled() {
		// Enabled only for an editable session with exactly one selected row whose employee status
		// is "Alta"; a missing table, an empty selection or a multi-row selection all return false
		// before the cast to EmpleadoNominaDto is reached.
		if(owner.getSessionState().isEditable() && owner.getTable() != null && owner.getTable().getSelectedRowCount() == 1) {
			return "Alta".equals(((EmpleadoNominaDto)owner.getTable().getSelectedPojo()).getStatus());
		}
		return false;
	}	

	@Override
	protected void doAction(final ActionEvent ev) {
		owner.cancelActivation();
	}

	@Override
	public void update(final Observable o, final Object arg) {		
		setEnabled(shouldBeEnabled());
	}
}
