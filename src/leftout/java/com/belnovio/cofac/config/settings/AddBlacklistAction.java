/*
 * Swing action that asks its owning ViewCalculationAction to add a client to the blacklist, and it
 * is enabled only while the owner's context is editable. During init it registers as an observer
 * of the owner, and each notification it receives recomputes the enabled state through
 * checkEnabled.
 */
package com.belnovio.cofac.config.settings;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class AddBlacklistAction extends DefaultAction implements Observer {
	
	final ViewCalculationAction owner;
	
	AddBlacklistAction(ViewCalculationAction owner) {
		// The owner must be set before the superclass constructor runs init()
		this.owner = owner;
		super();
	}
	
	@Override
	public void init() {
		setEnabled(checkEnabled());
		owner.addObserver(this);
		putValue(Action.NAME, "Agregar");
		putValue(Action.SHORT_DESCRIPTION, "Agregar cliente a la lista negra");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/add.png"));
	}

	@Override
	protected boolean checkEnabled() {
		// The result is read again only when init or update runs, so a change in editability shows
		// up only after the owner notifies its observers.
		return owner.getContext().isEditable();
	}

	@Override
	protected void doAction(ActionEvent evt) {
		owner.addToBlacklist();
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(checkEnabled());
	}

}
