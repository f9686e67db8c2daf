/*
 * Action that opens the selected bank movement's policy read-only through the panel's showPoliza.
 * It is enabled for an active session with exactly one selected row and does not look at the row's
 * policy id. The check reruns on panel observer notifications and on settled selection changes via
 * AdjustingAwareEnableListenerH, both attached in init. A null table keeps it disabled.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class ViewPolicyAction extends DefaultAction implements Observer {

	final BankMovementPanel owner;

	ViewPolicyAction(BankMovementPanel owner) {
		super();
		this.owner = owner;
	}

	protected void init() {
		setEnabled(checkEnabled());
		owner.registerObserver(this);
		putValue(NAME, "Ver Póliza");
		putValue(SHORT_DESCRIPTION, "Abre la póliza en solo lectura");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table.png"));
		owner.getTable().getSelectionModel().addListSelectionListener(new AdjustingAwareEnableListenerH(this));
	}

	@Override
	protected boolean checkEnabled() {
		return owner.getSession().isActive() && owner.getTable() != null && owner.getTable().getSelectedRowCount() == 1;
	}

	protected void doAction(ActionEvent e) {
		owner.showPoliza();
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(checkEnabled());
	}
}
