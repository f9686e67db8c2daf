/*
 * Asks an AsimiladosCatalog presenter to create an Excel import template. Enablement depends only
 * on the presenter's permissions. init sets it, registers this action as an observer of the
 * presenter and sets the label, tooltip and icon, and update recomputes it on every presenter
 * notification.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class LayoutAction extends DefaultAction implements Observer {
	
	LayoutAction(AsimiladosCatalog presenter) {
		this.presenter = presenter;
	}
	
	public void init() {
		setEnabled(checkEnabled());
		presenter.registerObserver(this);
		putValue(Action.NAME, "Layout");
		putValue(Action.SHORT_DESCRIPTION, "Genera una plantilla en excel para la importación");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/layout.png"));
	}
	
	/**
	 * This runs presenter.createImportTemplate; the name and description set in init do not change what
	 * is called here.
	 */
	protected void doAction(ActionEvent e) {
		presenter.createImportTemplate();
	}
	
	@Override
	protected boolean checkEnabled() {
		return presenter.getPermissions().isAllowed();
	}
	
	@Override
	public void update(Observable o, Object arg) {
		setEnabled(checkEnabled());
	}

	final AsimiladosCatalog presenter;
}
