/*
 * Annual-payroll action for discounting ISR due in the following fiscal year. It is enabled only
 * when the table exists, at least one row is selected, and every selected calculation has a
 * nonzero ISR a cargo. Clicking calls discountIsrDue(false); the same-year action calls it with
 * true.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.cofac.dto.empresa.nominas.CalculoAnualNominaDto;
import com.belnovio.common.util.NumericUtils;

import java.awt.event.ActionEvent;
import java.util.Iterator;

@SuppressWarnings("nls")
final class DescontarIsrEjercicioAnteriorAction extends BaseAction {
	DescontarIsrEjercicioAnteriorAction(final AnnualPayrollPanel padre) {
		// set before super() so overridden methods can use it during construction
		this.padre = padre;
		super(padre.getModule().getContext());
	}

	final AnnualPayrollPanel padre;

	@Override
	public void init() {
		setEnabled(computeEnabled());
		putValue(NAME, "Descontar ISR a Cargo en el Siguiente Ejercicio");
		putValue(SHORT_DESCRIPTION, "Realizar configuración para la retención de ISR a cargo de ejercicio anterior");
		padre.getTable().getSelectionModel().addListSelectionListener(new DescontarIsrAnteriorEnablerListener(this));
	}

	@Override
	protected boolean computeEnabled() {
		// The null check on the table lets this run before the table exists, returning false.
		if (padre.getTable() != null && padre.getTable().getSelectedRowCount() > 0) {
			for (final Iterator iterator = padre.getSelectedCalculos().iterator(); iterator.hasNext();) {
				final CalculoAnualNominaDto dto = (CalculoAnualNominaDto) iterator.next();
				// Any single calculation with ISR a cargo of 0 disables the action: two selected
				// rows with 150 and 0 give false.
				if (NumericUtils.eqZero(dto.getIsrCargo())) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	@Override
	protected void doAction(final ActionEvent e) {
		padre.discountIsrDue(false);
	}
}
