/*
 * Swing action asking the panel to show partidas, enabled only while the panel's session is active
 * and at least one row is selected; the state is recomputed on panel observer notifications and on
 * TABLE_ROW_SELECTION property changes.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class PartidasAction extends DefaultAction implements Observer {
	final ComprobantesRecibidosPanel panel;

	PartidasAction(ComprobantesRecibidosPanel panel) {
		this.panel = panel;
	}

	public void init() {
		setEnabled(checkEnabled());
		panel.registerObserver(this);
		putValue(NAME, "Partidas");
		putValue(SHORT_DESCRIPTION, "Mostrar Partidas");
		putValue(SMALL_ICON, ResourceUtils
				.getImage("com/famfamfam/silk/application_view_columns.png"));
		panel.addListener("TABLE_ROW_SELECTION",
				new PartidasEnableListener(this));

	}

	protected void doAction(ActionEvent e) {
		panel.mostrarPartidas();
	}

	/**
	 * Enabled when selection is allowed and at least one row is selected
	 */
	@Override
	protected boolean checkEnabled() {
		// The null check comes before reading the selection count, so a panel without a table
		// yields false.
		return panel.getSession().isActive()
				&& panel.getTable() != null
				&& panel.getTable().getSelectedRowCount() > 0;
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(checkEnabled());
	}
}
