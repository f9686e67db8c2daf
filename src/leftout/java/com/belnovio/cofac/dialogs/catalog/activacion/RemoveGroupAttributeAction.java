/*
 * Icon-only action that calls removeAtributo on the group attribute dialog, enabled only while
 * exactly one entry of the dialog's attribute list is selected.
 */
package com.belnovio.cofac.dialogs.catalog.activacion;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class RemoveGroupAttributeAction extends DefaultAction {
	
	final GrupoAtributoProductoDialog target;

	RemoveGroupAttributeAction(GrupoAtributoProductoDialog target) {
		this.target = target;
	}

	protected void init() {
		setEnabled(checkEnabled());
		putValue(Action.SHORT_DESCRIPTION, "Quitar atributo del grupo");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/delete.png"));
		// Events with getValueIsAdjusting true are skipped, so dragging across items re-evaluates
		// the state once, when the selection settles.
		target.atributosList.getSelectionModel().addListSelectionListener(ev -> {
					if (!ev.getValueIsAdjusting()) 
						setEnabled(checkEnabled());
				});
	}
	
	@Override
	protected void doAction(ActionEvent ev) {
		target.removeAtributo();
	}

	@Override
	protected boolean checkEnabled() {
		// Counts the selected indices, so selecting several attributes disables removal.
		return target.atributosList.getSelectedIndices().length==1;
	}

} // RemoveGroupAttributeAction
