/*
 * Icon-only action that calls removeRegimenFiscal on the client editor dialog, enabled whenever
 * its regimenesTable has a selection.
 */
package com.belnovio.cofac.dialogs.catalog.activacion;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class RemoveTaxRegimeAction extends DefaultAction {
	
	final ClientEditorDialog target;

	RemoveTaxRegimeAction(ClientEditorDialog target) {
		this.target=target;
	}

	public void init() {
		// The initial state comes from the current selection and is checked again after each
		// completed selection change.
		setEnabled(checkEnabled());
		putValue(Action.SHORT_DESCRIPTION, "Quitar r\u00e9gimen fiscal");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/delete.png"));
		target.regimenesTable.getSelectionModel().addListSelectionListener(ev -> {
					if (!ev.getValueIsAdjusting()) setEnabled(checkEnabled());
				});
	}
	
	@Override
	protected boolean checkEnabled() {
		// getSelectedIndex gives -1 when nothing is selected, so false; any selected index,
		// including 0, enables it.
		return target.regimenesTable.getSelectedIndex()>=0;
	}

	@Override
	protected void doAction(ActionEvent ev) {
		target.removeRegimenFiscal();
	}

} // RemoveTaxRegimeAction
