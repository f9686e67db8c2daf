/*
 * Deletes the selected incidences through the panel, and is enabled only while the user can edit
 * and at least one table row is selected. The enabled state is checked again each time the panel
 * notifies its observers and each time a TABLE_ROW_SELECTION event reaches
 * SelectionEnabledListener4.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.AbstractAction;

final class DeleteIncidenciaAction extends LicensedAction implements Observer {

	final IncidenciaNominaPanel panel;

	DeleteIncidenciaAction(IncidenciaNominaPanel panel) {
		super(panel.getSession().getLicense());
		this.panel = panel;
	}
	
	@Override
	protected void initialize() {
		setEnabled(isEnabledAfterAction());
		panel.registerObserver(this);
		putValue(AbstractAction.NAME, panel.getDeleteText());
		putValue(AbstractAction.SHORT_DESCRIPTION, panel.getDeleteDescription());
		putValue(AbstractAction.SMALL_ICON, panel.getDeleteIcon());
		panel.addListener("TABLE_ROW_SELECTION", new SelectionEnabledListener4(this));
	}

	@Override
	protected boolean isEnabledAfterAction() {
		// The null check keeps the action disabled, instead of throwing, while the panel has no
		// table.
		return panel.getPermissions().canEdit() && panel.getTable() != null && panel.getTable().getSelectedRowCount() > 0;
	}
	
	@Override
	protected void perform(ActionEvent evt) {
		panel.deleteSelected();
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(isEnabledAfterAction());
	}
}
