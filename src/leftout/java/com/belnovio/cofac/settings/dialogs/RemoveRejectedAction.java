/*
 * Provides the "Quitar" action that removes users from the rejected list of a UserAccessPanel. Its
 * enabled state is computed from the list selection and recomputed through a selection listener.
 * When fired, it delegates to removeRejected.
 */
package com.belnovio.cofac.settings.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class RemoveRejectedAction extends DefaultAction {
	final UserAccessPanel owner;

	RemoveRejectedAction(UserAccessPanel owner) {
		// init and checkEnabled read owner, so it is assigned before super() runs.
		this.owner = owner;
		super();
	}

	@Override
	protected void init() {
		putValue(Action.NAME, "Quitar");
		putValue(Action.SHORT_DESCRIPTION, "Quitar usuario rechazado");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_delete.png"));
		setEnabled(checkEnabled());
		// Listens to the selection model so that the enabled state follows the selection as it
		// changes.
		owner.rejectedList.getSelectionModel().addListSelectionListener(new RemoveEnableListener(this));
	}

	@Override
	protected boolean checkEnabled() {
		if (owner.rejectedList.getSelectedIndices().length > 0) {
			// A single selected entry with id 0 cannot be removed. If that entry is selected
			// together with another one, the action stays enabled.
			if (owner.rejectedList.getSelectedIndices().length == 1 && ((NamedObject) owner.rejectedList.getSelectedValue()).getId() == 0) {
				return false;
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void doAction(ActionEvent ev) {
		owner.removeRejected();
	}

}
