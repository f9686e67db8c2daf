/*
 * Toolbar action that activates the single selected employee in an EmployeeCatalog, which does the
 * work in activateEmployee. Its enabled state is recomputed from isEnabledAfterAction in three
 * places: once in initialize, on every Observer update from the catalog, and on each
 * TABLE_ROW_SELECTION event through ValueEnabledListener.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.cofac.dto.empresa.nominas.EmpleadoNominaDto;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

/**
 * Action for activating the selected employee for the payroll calculations.
 * 
 */
public class ActivateEmployeeAction2 extends LicensedAction implements Observer {

	final EmployeeCatalog owner;

	/**
	 * Constructor.
	 * 
	 * @param caller The employee catalog.
	 */
	ActivateEmployeeAction2(EmployeeCatalog caller) {
		// Setting owner before super() means it is already available if the LicensedAction
		// constructor calls back into an overridden method.
		this.owner = caller;
		super(caller.getLicenseManager().getLicense());
	}

	@Override
	protected void initialize() {

        // The state is computed here, before any notification arrives, so the button does not
        // start out enabled when no row is selected.
        setEnabled(isEnabledAfterAction());
		owner.registerObserver(this);

		putValue(NAME, "Activar");
		putValue(SHORT_DESCRIPTION,
				"Activar al empleado para los cálculos de nómina");
		putValue(SMALL_ICON,
				ResourceUtils.getImage("com/famfamfam/silk/accept.png"));

		// Listener for enabling the action on table row selection.
		owner.addListener("TABLE_ROW_SELECTION", new ValueEnabledListener(
				this));
	}

	@Override
	protected boolean isEnabledAfterAction() {
		// The && chain stops at the first false, so getSelectedRowCount and getSelectedPojo are
		// never reached on a null table. Example: one selected row with status "En Proceso"
		// enables the action, but one row with status "Alta", or two rows of any status, disables
		// it.
		return owner.getPermissions().isAllowed() && owner.getTable() != null
				&& owner.getTable().getSelectedRowCount() == 1
				&& !"Alta".equals(owner.getTable().getSelectedPojo().getStatus());
	}

	@Override
	protected void perform(ActionEvent event) {
		owner.activateEmployee();
	}

	@Override
	public void update(Observable o, Object arg) {
		// The catalog notifies observers when something such as permissions changes, so the same
		// check runs again here.
		setEnabled(isEnabledAfterAction());
	}
}
