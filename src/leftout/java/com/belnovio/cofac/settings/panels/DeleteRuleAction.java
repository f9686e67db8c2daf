/*
 * Swing action that deletes the selected rules through the owning RulesPanel. It is enabled only
 * while at least one row of the owner's rules table is selected.
 */
package com.belnovio.cofac.settings.panels;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class DeleteRuleAction extends DefaultAction {
	final RulesPanel owner;

	DeleteRuleAction(RulesPanel RulesPanel) {
		// set before super() so that init() can already reach the owner
		this.owner = RulesPanel;
		super();
	}

	@Override
	public void init() {
		putValue(Action.NAME, "Eliminar");
		putValue(Action.SHORT_DESCRIPTION, "Eliminar las reglas seleccionadas");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_delete.png"));
		// The action starts disabled because no row is selected yet. The listener below updates
		// the state from then on.
		setEnabled(false);
		owner.rulesTable.getSelectionModel().addListSelectionListener(e -> {
			// Events that are still adjusting, such as those fired during a drag-selection, are
			// skipped, so the enabled state is recomputed once per finished selection change.
			if (!e.getValueIsAdjusting()) {
				setEnabled(checkEnabled());
			}
		});
	}

	@Override
	protected void doAction(ActionEvent e) {
		owner.deleteSelectedRules();
	}

	@Override
	protected boolean checkEnabled() {
		return owner.rulesTable.getSelectedRowCount() > 0;
	}
}
