/*
 * Action that asks a PayrollDuplicatesPanel to show perceptions. It is enabled only while the
 * panel's license checker reports a license and at least one row of its pojoTable is selected. The
 * state is re-checked on panel notifications and on finished table selections.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

/**
 * Shows the perceptions of the selected CFDIs.
 */
final class PerceptionsAction extends DefaultAction implements Observer
{
	final PayrollDuplicatesPanel panel;

	PerceptionsAction(PayrollDuplicatesPanel panel) {
		this.panel = panel;
	}

	public void init() {
		this.setEnabled(this.checkEnabled());
		this.panel.registerObserver(this);
		// The plain keys "Name", "ShortDescription" and "SmallIcon" are the values of Action.NAME,
		// SHORT_DESCRIPTION and SMALL_ICON, so Swing buttons pick them up.
		this.putValue("Name", "Percepciones");
		this.putValue("ShortDescription", "Mostrar las percepciones de los CFDIs seleccionados");
		this.putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/table_row_insert.png"));
		this.panel.pojoTable.getSelectionModel().addListSelectionListener(e -> {
			// Events fired while the selection is still being dragged are skipped, so the check
			// runs once per finished selection change.
			if (!e.getValueIsAdjusting()) {
				setEnabled(checkEnabled());
			}
		});
	}

	protected void doAction(ActionEvent actionevent) {
		this.panel.showPercepciones();
	}

	@Override
	protected boolean checkEnabled() {
		return this.panel.getLicenseChecker().isLicensed() && this.panel.pojoTable.getSelectedRowCount() > 0;
	}

	@Override
	public void update(Observable observable, Object obj) {
		this.setEnabled(this.checkEnabled());
	}
}
