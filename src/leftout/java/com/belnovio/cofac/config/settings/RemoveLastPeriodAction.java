/*
 * An action on NominaConfigPanel that runs owner.editTax() when triggered. It is enabled only when
 * the owner allows editing and isPeriodosEnabled is true. The enabled state is rechecked on
 * Observer notifications and through a CreditNoteListenerB registered for "genera_cfdi".
 */
package com.belnovio.cofac.config.settings;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class RemoveLastPeriodAction extends DefaultAction implements Observer {

	final NominaConfigPanel owner;
	
	RemoveLastPeriodAction(NominaConfigPanel owner) {
		this.owner = owner;
	}
	
	@Override
	public void init() {
		setEnabled(checkEnabled());
		owner.addObserver(this);
		putValue(Action.NAME, "Eliminar Último");		
		putValue(Action.SHORT_DESCRIPTION, "Elimina el último periodo del año");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage(
			"com/famfamfam/silk/building_delete.png"));
		owner.addListener("genera_cfdi", new CreditNoteListenerB(this));
	}

	@Override
	protected boolean checkEnabled() {
		// Both conditions must hold, so losing edit permission or turning periods off disables the
		// action.
		return owner.getPermissions().canEdit() && 
			owner.isPeriodosEnabled();
	}
	
	@Override
	public void update(Observable o, Object arg) {
		setEnabled(checkEnabled());
	}

	@Override
	protected void doAction(ActionEvent e) {
		owner.editTax();
	}

}
