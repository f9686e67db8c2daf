/*
 * Toolbar action that adds the selected annual-payroll rows to the calculation through the panel.
 * Its enabled state is computed in initialize and then recomputed from two sources: panel
 * notifications through the Observer update method, and table selection changes through a
 * SelectionEnabledListener3 bound to this action.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.dto.empresa.nominas.CalculoAnualNominaDto;
import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class AddEmployeeAction extends LicensedAction implements Observer {

	final AnnualPayrollCalculationPanel panel;

	AddEmployeeAction(final AnnualPayrollCalculationPanel panel) {
		super(panel.getLicenseContext().getLicense());
		this.panel = panel;
	}

	@Override
	protected void initialize() {
		// The starting state is set before any listener exists; from here on it only changes
		// through update or the selection listener added below.
		this.setEnabled(isEnabledAfterAction());
		this.panel.registerObserver(this);

		this.putValue(NAME, "Agregar Empleado");
		this.putValue(SHORT_DESCRIPTION, "Agregar el empleado al cálculo anual");
		this.putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/group_add.png"));

		this.panel.getTable().getSelectionModel().addListSelectionListener(new SelectionEnabledListener3(this));
	}

	@Override
	protected boolean isEnabledAfterAction() {
		// Disabled when the session is off or nothing is selected, so the loop below never runs on
		// an empty selection.
		if (!this.panel.getSessionContext().isEnabled() || this.panel.getTable().getSelectedRowCount() <= 0) {
			return false;
		}

		// The raw-list double cast reinterprets the selected pojos as typed DTOs without checking
		// them; an element of another type would throw ClassCastException in the loop.
		final List<CalculoAnualNominaDto> dtos = (List<CalculoAnualNominaDto>) (List) this.panel.getTable().getSelectedPojos();
		for (final CalculoAnualNominaDto dto : dtos) {
			// One row already marked for calculation is enough to disable: selecting three rows
			// where only the second has calcular true gives false.
			if (dto.isCalcular()) {
				return false;
			}
		}

		return true;
	}

	@Override
	public void perform(final ActionEvent e) {
		// Calls addEmployees on the panel.
		this.panel.addEmployees();
	}

	@Override
	public void update(final Observable o, final Object arg) {
		this.setEnabled(isEnabledAfterAction());
	}

}
