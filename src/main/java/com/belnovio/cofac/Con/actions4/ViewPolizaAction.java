/*
 * Action that opens the selected póliza read-only through the panel's viewPoliza(). Its enabled
 * state needs a connected session, a table and exactly one selected row. That state is refreshed
 * from two sources: the panel's observer notifications and the table's selection listener.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class ViewPolizaAction extends DefaultAction implements Observer {

	final PolizaListPanel owner;

	ViewPolizaAction(final PolizaListPanel panel) {
		this.owner = panel;
	}

	@Override
	protected void init() {
		setEnabled(checkEnabled());
		// Registering as an observer lets connection changes reported by the panel update the
		// state even when the selection does not change.
		owner.registerObserver(this);
		putValue(Action.NAME, "Ver Póliza");
		putValue(Action.SHORT_DESCRIPTION, "Abre la póliza en solo lectura");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table.png"));
		owner.getTable().getSelectionModel().addListSelectionListener(new SelectionStateListener(this));
	}

	@Override
	protected boolean checkEnabled() {
		return owner.getSession().isConnected() && owner.getTable() != null
				&& owner.getTable().getSelectedRowCount() == 1;
	}

	@Override
	protected void doAction(final ActionEvent e) {
		owner.viewPoliza();
	}

	/**
	 * Any notification from the panel recomputes the enabled state, and the argument is ignored.
	 */
	public void update(final Observable o, final Object arg) {
		setEnabled(checkEnabled());
	}

}
