/*
 * Delete action for the quotes panel whose enabled state follows the panel's permission and row
 * selection.
 */
package com.belnovio.cofac.ingreso.actions;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

public class DeleteAction extends DefaultAction implements Observer {

	final CotizacionesPanel panel;

	protected DeleteAction(CotizacionesPanel panel) {
		super();
		this.panel = panel;
	}

	protected void init() {
		setEnabled(checkEnabled());
		// Registering as observer lets update re-run checkEnabled whenever the panel notifies.
		panel.addObserver(this);
		putValue(NAME, "Eliminar");
		putValue(SHORT_DESCRIPTION, "Eliminar las cotizaciones seleccionadas");
		putValue(SMALL_ICON, panel.getDeleteIcon());
		panel.addSelectionListener("TABLE_ROW_SELECTION", new JsonExtrasHelper(this));
	}

	@Override
	protected boolean checkEnabled() {
		// Enabled only with permission, an existing table and at least one selected row; a null
		// table disables the action rather than failing.
		return panel.getSecurity().isAllowed() && panel.getTable() != null
				&& panel.getTable().getSelectedRowCount() > 0;
	}

	protected void doAction(ActionEvent e) {
		panel.deleteSelected();
	}

	@Override
	public void update(Observable arg0, Object arg1) {
		setEnabled(checkEnabled());
	}
}
