/*
 * Menu action that asks the panel to delete its selected rows. It is enabled only while the user
 * can edit and at least one table row is selected. It checks that state again whenever the panel
 * notifies its observers and on each row-selection event.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

public class DeleteCfdiAction extends DefaultAction implements Observer {
	final IngresosEmitidosPanel host;

	protected DeleteCfdiAction(IngresosEmitidosPanel panel) {
		super();		
		host=panel;
	}
	
	@Override
	protected void init() {
		// The enabled state is computed before the observer and listener are attached, so it
		// reflects the selection as it is when init runs.
		setEnabled(checkEnabled());
		host.registerObserver(this);
		putValue(Action.NAME, "Eliminar");
		putValue(Action.SHORT_DESCRIPTION, "Eliminar el CFDI seleccionado si no ha sido timbrado y es el último realizado");
		putValue(Action.SMALL_ICON,host.getDeleteIcon());
		host.addListener("TABLE_ROW_SELECTION", new EnableStateListenerThree(this));
	}
	
	@Override
	protected boolean checkEnabled() {
		// The short-circuit order keeps getSelectedRowCount from being called on a null table; a
		// selection of any size enables the action.
		return host.permissions().canEdit() && host.getTable()!=null && host.getTable().getSelectedRowCount()>0;
	}

	@Override
	protected void doAction(ActionEvent evt) {
		host.deleteSelected();
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(checkEnabled());
	}

}
