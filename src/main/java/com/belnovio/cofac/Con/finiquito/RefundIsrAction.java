/*
 * Licensed action that starts refunding the ISR owed in favor of the selected employees through
 * refundIsrFavor(true). It is enabled only when at least one row is selected and every selected
 * row has a non-zero ISR in favor, and it is rechecked on each selection change by a
 * SelectionEnabledListener2 bound to it.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.dto.empresa.nominas.CalculoAnualNominaDto;
import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.NumericUtils;

import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.List;

final class RefundIsrAction extends LicensedAction {
	final AnnualPayrollCalculationPanel panel;

	RefundIsrAction(final AnnualPayrollCalculationPanel panel) {
		super(panel.getLicenseContext().getLicense());
		this.panel = panel;
	}

	@Override
	protected void initialize() {
		this.setEnabled(isEnabledAfterAction());
		this.putValue(NAME, "Reintegrar ISR a Favor en el Mismo Ejercicio");
		this.putValue(SHORT_DESCRIPTION, "Realizar configuración para integrar ISR retenido en exceso al trabajador solo si no ha sido enterado al SAT");

		// The table must already exist here, because its selection model is read directly while
		// initializing.
		this.panel.getTable().getSelectionModel().addListSelectionListener(new SelectionEnabledListener2(this));
	}

	@Override
	protected boolean isEnabledAfterAction() {
		// The null and empty checks return early, so getSelectedDtos is only called with a
		// non-empty selection.
		if (this.panel.getTable() == null || this.panel.getTable().getSelectedRowCount() <= 0) {
			return false;
		}

		final List dtos = this.panel.getSelectedDtos();
		for (final Iterator it = dtos.iterator(); it.hasNext();) {
			final CalculoAnualNominaDto dto = (CalculoAnualNominaDto) it.next();

			// A single zero amount disables the action: amounts of 120.50, 0 and 40 return false
			// on the second row.
			if (NumericUtils.eqZero(dto.getIsrFavor())) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void perform(final ActionEvent e) {
		this.panel.refundIsrFavor(true);
	}
}
