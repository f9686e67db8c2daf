/*
 * Removes the selected allowed users through the owner's removeSelectedUsers. It is enabled while
 * at least one user in allowedUsersList is selected, except when the sole selection is an entry
 * whose NamedObject id is 0.
 */
package com.belnovio.cofac.settings.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class RemoveUserAction extends DefaultAction {

	final UserAccessPanel owner;

	RemoveUserAction(final UserAccessPanel owner) {
		this.owner = owner;
	}

	@Override
	protected void init() {
		putValue(Action.NAME, "Quitar");
		putValue(Action.SHORT_DESCRIPTION, "Quitar usuario permitido");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_delete.png"));
		setEnabled(checkEnabled());

		this.owner.allowedUsersList.getSelectionModel().addListSelectionListener(new ModifyEnableListener(this));
	}

	@Override
	protected boolean checkEnabled() {
		// A multi-selection enables the action even if one entry has id 0, because the id is
		// checked only for a single selection. The value is cast to NamedObject, so the list must
		// hold those.
		if (owner.allowedUsersList.getSelectedIndices().length > 0) {
			if (owner.allowedUsersList.getSelectedIndices().length == 1) {
				final NamedObject selected = (NamedObject) owner.allowedUsersList.getSelectedValue();
				if (selected.getId() == 0) {
					return false;
				}
				return true;
			}
			return true;
		}
		return false;
	}

	@Override
	protected void doAction(ActionEvent e) {
		owner.removeSelectedUsers();
	}
	
}
