/*
 * Asks an AccountCatalogPanel to export an Excel template for importing the chart of accounts. The
 * license is read from the panel's licensing inside the constructor, so the panel must already be
 * usable when this action is built. Enablement depends only on the panel's permissions. initialize
 * sets it and registers this action as an observer, and update recomputes it on each panel
 * notification.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class CatalogLayoutAction extends LicensedAction implements Observer {
	CatalogLayoutAction(AccountCatalogPanel panel) {
		super(panel.getLicensing().getLicense());
		this.panel= panel;
	}
	
	@Override
	public void initialize() {
		setEnabled(isEnabledAfterAction());
		panel.registerObserver(this);
		putValue(Action.NAME, "Layout");
		putValue(Action.SHORT_DESCRIPTION, "Genera una plantilla en excel para importar el catálogo de cuentas");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/layout.png"));
	}
	
	@Override
	protected void perform(ActionEvent e) {
		panel.exportTemplate();
	}
	
	@Override
	protected boolean isEnabledAfterAction() {
		return panel.getPermissions().isAllowed();
	}
	
	@Override
	public void update(Observable o, Object arg) {
		setEnabled(isEnabledAfterAction());
	}

	final AccountCatalogPanel panel;
}
