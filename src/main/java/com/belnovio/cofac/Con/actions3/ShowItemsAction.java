/*
 * Menu action that calls the panel's mostrarPartidas. It is enabled only when the user can edit
 * and at least one row is selected. It checks this again on panel observer notifications and on
 * each row-selection event.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class ShowItemsAction extends DefaultAction implements Observer {
	final IngresosEmitidosPanel host;

	ShowItemsAction(IngresosEmitidosPanel panel) {
		super();
		host=panel;
	}

	@Override
	public void init() {
		setEnabled(checkEnabled());
		host.registerObserver(this);
		putValue(Action.NAME,"Partidas");
		putValue(Action.SHORT_DESCRIPTION,"Mostrar Partidas");
		putValue(Action.SMALL_ICON,ResourceUtils.getImage("com/famfamfam/silk/application_view_columns.png"));
		host.addListener("TABLE_ROW_SELECTION", new EnableStateListenerFour(this));
	}

	@Override
	protected void doAction(ActionEvent evt) {
		host.mostrarPartidas();
	}

	@Override
	protected boolean checkEnabled() {
		// The short-circuit order keeps getSelectedRowCount from running on a null table; a
		// selection of several rows enables the action too.
		return host.permissions().canEdit() && host.getTable()!=null && host.getTable().getSelectedRowCount()>0;
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(checkEnabled());
	}
}
