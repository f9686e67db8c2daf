/*
 * Action that captures a manual amount for the selected adjustment periods through the owning
 * dialog. It is enabled only while at least one period is selected and none of the selected
 * periods is already calculated.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import com.belnovio.cofac.dto.empresa.nominas.support.PeriodoNominaAjusteDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.List;

final class ManualAssignAction extends DefaultAction {
	ManualAssignAction(IsrDistributionDialog owner) {
		super();
		this.owner = owner;
	}

	final IsrDistributionDialog owner;

	public void init() {
		setEnabled(checkEnabled());
		putValue(NAME, "Asignar Manualmente");
		putValue(SHORT_DESCRIPTION, "Asignar manualmente el monto a cargo en cada periodo");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/brick_edit.png"));
		// Hands this action to a listener on the period table's selection model, because
		// checkEnabled depends on which rows are selected.
		owner.tablaPeriodos.getSelectionModel().addListSelectionListener(new HabilitadorSeleccionListener(this));
	}

	@Override
	protected boolean checkEnabled() {
		// An empty selection returns false without reading any pojos; with three selected periods,
		// one of them calculated, the loop returns false as soon as it reaches that period.
		if (owner.tablaPeriodos.getSelectedRowCount() > 0) {
			for (PeriodoNominaAjusteDto p : (List<PeriodoNominaAjusteDto>) (List) owner.tablaPeriodos.getSelectedPojos()) {
				if (p.isCalculado()) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	protected void doAction(ActionEvent e) {
		owner.capturarMontoManual();
	}
}
