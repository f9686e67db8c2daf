/*
 * Annual-payroll action for discounting ISR due within the same fiscal year. It is enabled only
 * when the table exists, at least one row is selected, and every selected calculation has a
 * nonzero ISR a cargo. Clicking calls discountIsrDue(true); the following-year action calls it
 * with false.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.cofac.dto.empresa.nominas.CalculoAnualNominaDto;
import com.belnovio.common.util.NumericUtils;

import java.awt.event.ActionEvent;
import java.util.Iterator;

@SuppressWarnings("nls")
final class DescontarIsrMismoEjercicioAction extends BaseAction {
	DescontarIsrMismoEjercicioAction(final AnnualPayrollPanel padre) {
		// set before super() so overridden methods can use it during construction
		this.padre = padre;
		super(padre.getModule().getContext());
	}

	final AnnualPayrollPanel padre;

	@Override
	public void init() {
		setEnabled(computeEnabled());
		putValue(NAME, "Descontar ISR a Cargo en el Mismo Ejercicio");
		putValue(SHORT_DESCRIPTION, "Realizar configuración para la retención de ISR a cargo del mismo ejercicio");
		padre.getTable().getSelectionModel().addListSelectionListener(new DescontarIsrMismoEnablerListener(this));
	}

	@Override
	protected boolean computeEnabled() {
		// A null table or no selected rows returns false before any calculation is inspected.
		if (padre.getTable() != null && padre.getTable().getSelectedRowCount() > 0) {
			for (final Iterator iterator = padre.getSelectedCalculos().iterator(); iterator.hasNext();) {
				final CalculoAnualNominaDto dto = (CalculoAnualNominaDto) iterator.next();
				// One zero amount among the selection is enough to disable it; e.g. three rows
				// with 80, 0 and 40 give false.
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
		padre.discountIsrDue(true);
	}
}
