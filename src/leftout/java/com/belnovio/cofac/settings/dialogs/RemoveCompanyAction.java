/*
 * Removes the selected rejected companies through the owner's removeSelectedCompanies. It is
 * enabled by a rule on the rejected-companies list: any multi-selection enables it, while a single
 * selection enables it only if that entry's NamedObject id is not 0.
 */
package com.belnovio.cofac.settings.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.NamedObject;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class RemoveCompanyAction extends DefaultAction {
	
	final UserAccessPanel owner;
	
	RemoveCompanyAction(UserAccessPanel owner) {
		this.owner = owner;
	}

	@Override
	protected void init() {
		putValue(Action.NAME, "Quitar");
		putValue(Action.SHORT_DESCRIPTION, "Quitar empresa rechazada");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_delete.png"));
		setEnabled(checkEnabled());

		owner.rejectedCompaniesList.getSelectionModel().addListSelectionListener(new MoveUpEnableListener(this));
	}

	@Override
	protected boolean checkEnabled() {
		// For example, selecting only an id-0 entry disables the action, but selecting it together
		// with any other entry enables it. The selected value is cast to NamedObject, so the list
		// must hold those.
		if (owner.rejectedCompaniesList.getSelectedIndices().length > 0) {
			if (owner.rejectedCompaniesList.getSelectedIndices().length == 1) {
				final NamedObject selected = (NamedObject)this.owner.rejectedCompaniesList.getSelectedValue();
				if(selected.getId() == 0) {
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
		owner.removeSelectedCompanies();
	}
	
}
