/*
 * Adds a branch by delegating to the owning BranchListPanel, and stays enabled only while the
 * owner's permissions allow editing. The action registers itself as an observer of that panel, so
 * each notification the panel sends recomputes the enabled state through checkEnabled.
 */
package com.belnovio.cofac.config.settings;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class AddBranchAction extends DefaultAction implements Observer {

	final BranchListPanel owner;
	
	AddBranchAction(BranchListPanel owner) {
		this.owner = owner;
	}

	@Override
	public void init() {
		// The state is set before registering, so it is already correct even if the panel never
		// notifies.
		setEnabled(checkEnabled());
		owner.addObserver(this);
		putValue(Action.NAME, "Agregar");
		putValue(Action.SHORT_DESCRIPTION, "Agregar sucursal");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage(
			"com/famfamfam/silk/building_add.png"));
	}

	@Override
	protected boolean checkEnabled() {
		return owner.getPermissions().canEdit();
	}

	@Override
	protected void doAction(ActionEvent e) {
		owner.addBranch();
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(checkEnabled());
	}

}
