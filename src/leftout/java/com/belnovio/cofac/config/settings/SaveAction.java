/*
 * Save action for a RegistroPatronalPanel that calls the panel's save method when triggered. It is
 * enabled only while the context is editable and the panel has a non-null selection. In init it
 * observes the owner, so update recomputes that state, and it also registers a SelectionListener
 * on the owner's "rp_selected" property.
 */
package com.belnovio.cofac.config.settings;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class SaveAction extends DefaultAction implements Observer {

	final RegistroPatronalPanel owner;
	
	SaveAction(final RegistroPatronalPanel owner) {
		// The owner must be set before the superclass constructor runs init()
		this.owner = owner;
		super();
	}
	
	@Override
	public void init() {
		setEnabled(checkEnabled());
		owner.addObserver(this);
		
		putValue(Action.NAME, "Guardar");
		putValue(Action.SHORT_DESCRIPTION, "Guardar la clase de riesgo");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/disk.png"));
		
		owner.addListener("rp_selected", new SelectionListener(this));
	}

	@Override
	protected void doAction(ActionEvent evt) {
		owner.save();
	}
	
	@Override
	protected boolean checkEnabled() {
		// With no selection the action stays disabled even in edit mode, because both conditions
		// must hold.
		return owner.getContext().isEditable() && owner.getSelection() != null;
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(checkEnabled());
	}
}
