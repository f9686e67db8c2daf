/*
 * Action for the bank movements report that runs the report's detailed generation. It registers
 * with the report in init. Like the sibling report actions, it recomputes its enabled state from
 * the report's access control on each update notification.
 */
package com.belnovio.cofac.Con.report.Con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

@SuppressWarnings("serial")
final class GenerateDetailedAction extends DefaultAction implements Observer{
	final BankMovementsReport owner;
	GenerateDetailedAction(final BankMovementsReport owner){
		super();
		this.owner=owner;
	}
	public void init() {
		setEnabled(checkEnabled());
		owner.registerObserver(this);
		putValue(Action.NAME, "Generar Detallado");
		putValue(Action.SHORT_DESCRIPTION, "Generar Reporte");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/asterisk_orange.png"));
	}
	protected void doAction(ActionEvent actionEvent) {
		this.owner.generateDetailedReport();
	}
	@Override
	protected boolean checkEnabled() {
		return this.owner.getAccessControl().isAvailable();
	}

	@Override
	public void update(final Observable o, final Object arg) {
		this.setEnabled(this.checkEnabled());
	}
}
