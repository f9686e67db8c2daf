/*
 * Action that lets the user capture the charged amount by hand for the selected periods of the ISR
 * adjustment dialog; it is enabled only while the selection holds no calculated period.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.cofac.dto.empresa.nominas.support.PeriodoNominaAjusteDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.List;

final class ManualAssignAction extends DefaultAction {

	final IsrAdjustmentDialog owner;

	ManualAssignAction(IsrAdjustmentDialog isrAdjustmentDialog) {
		owner = isrAdjustmentDialog;
	}

	@Override
	public void init() {
		// Checked before the listener is attached, so the initial state matches the current
		// selection.
		setEnabled(checkEnabled());
		putValue(NAME, "Asignar Manualmente");
		putValue(SHORT_DESCRIPTION, "Asignar manualmente el monto a cargo en cada periodo");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/brick_edit.png"));
		owner.periodTable.getSelectionModel().addListSelectionListener(new SelectionEnabledListener(this));
	}

	@Override
	protected boolean checkEnabled() {
		// Needs at least one selected row and no calculated ones, e.g. three selected rows with
		// one calculated give false.
		if(owner.periodTable.getSelectedRowCount() > 0) {
			for(PeriodoNominaAjusteDto pc : (List<PeriodoNominaAjusteDto>) (List) owner.periodTable.getSelectedPojos()) {
				if(pc.isCalculado())
					return false;
			}
			return true;
		}
		return false;
	}

	@Override
	protected void doAction(ActionEvent ev) {
		owner.captureAmount();
	}
}
