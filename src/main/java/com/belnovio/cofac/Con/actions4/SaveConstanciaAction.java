/*
 * Action that saves a copy of the selected constancia through the panel's saveCopy(). It is
 * enabled exactly when one table row is selected, without checking the session. A selection
 * listener re-evaluates that state.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class SaveConstanciaAction extends DefaultAction {

	final ConstanciaPanel owner;

	SaveConstanciaAction(final ConstanciaPanel owner) {
		this.owner = owner;
	}

	@Override
	public void init() {
		this.putValue(Action.NAME, "Guardar");
		this.putValue(Action.SHORT_DESCRIPTION, "Guardar Constancia en el Disco Duro");
		this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/disk.png"));
		this.setEnabled(checkEnabled());
		owner.table.getSelectionModel().addListSelectionListener(event -> {
			// Events sent while the selection is still being dragged are skipped, so the state is
			// recomputed once per finished change.
			if (!event.getValueIsAdjusting()) {
				this.setEnabled(checkEnabled());
			}
		});
	}

	@Override
	protected void doAction(final ActionEvent e) {
		owner.saveCopy();
	}

	@Override
	protected boolean checkEnabled() {
		return owner.table.getSelectedRowCount() == 1;
	}

}
