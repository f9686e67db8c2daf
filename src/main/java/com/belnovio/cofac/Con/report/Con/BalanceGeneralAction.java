/*
 * Action behind the balance sheet panel's generate button: it passes the triggering event on to
 * the panel's report generation. Its enabled state follows the panel's access control, and it is
 * re-checked whenever the panel notifies it as an observer.
 */
package com.belnovio.cofac.Con.report.Con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

@SuppressWarnings("serial")
final class BalanceGeneralAction extends DefaultAction implements Observer{
	final BalanceGeneralPanel owner;
	BalanceGeneralAction(final BalanceGeneralPanel owner){
		super();
		this.owner=owner;
	}
	/**
	 * Kept apart from the constructor; it sets the enabled state, the observer link, the label,
	 * the tooltip and the icon.
	 */
	public void init() {
		setEnabled(checkEnabled());
		owner.registerObserver(this);
		putValue(Action.NAME, "Generar");
		putValue(Action.SHORT_DESCRIPTION, "Generar Reporte");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/asterisk_orange.png"));
	}
	protected void doAction(ActionEvent actionEvent) {
		owner.generateReport(actionEvent);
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
