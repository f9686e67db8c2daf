package com.belnovio.cofac.Con.actions5;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

/**
 * Action for deactivating the selected employee. It cancels the activation
 * and returns the employee to the 'En Proceso' status.
 * 
 */
final class DeactivateEmployeeAction2 extends LicensedAction implements Observer {

	final EmployeeCatalog owner;

	/**
	 * Constructor.
	 * 
	 * @param caller The employee catalog.
	 */
	DeactivateEmployeeAction2(EmployeeCatalog caller) {
		this.owner = caller;
		super(caller.getLicenseManager().getLicense());
	}

	@Override
	protected void initialize() {
		// Evaluate now, since no selection event has fired yet.
		setEnabled(isEnabledAfterAction());
		owner.registerObserver(this);

		putValue(NAME, "Desactivar");
		putValue(SHORT_DESCRIPTION,
				"Cancelar activación del empleado y regresarlo al status 'En Proceso'");
		putValue(SMALL_ICON, ResourceUtils
				.getImage("org/freedesktop/tango/16x16/actions/edit-undo.png"));

		// Listener for enabling the action on table row selection.
		owner.addListener("TABLE_ROW_SELECTION", new PropertyChangeEnabler(
				this));
	}

	@Override
	protected boolean isEnabledAfterAction() {
		// The null check and the single-row count come first, so the cast and getStatus run only
		// when exactly one pojo is selected. Enabled only for employees whose status is exactly
		// "Alta".
		return owner.getPermissions().isAllowed() && owner.getTable() != null
				&& owner.getTable().getSelectedRowCount() == 1
				&& "Alta".equals(owner.getTable().getSelectedPojo().getStatus());
	}

	@Override
	protected void perform(ActionEvent arg0) {
		owner.cancelActivation();
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(isEnabledAfterAction());
	}
}
