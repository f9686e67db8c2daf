/*
 * Swing action that, when triggered, asks the owning RulesPanel to add a new receivables (CxC)
 * rule. Its label and tooltip are set in init().
 */
package com.belnovio.cofac.settings.panels;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class AddCxcRuleAction extends DefaultAction {
	final RulesPanel owner;

	AddCxcRuleAction(RulesPanel RulesPanel) {
		// set before super() so that init() can already reach the owner
		this.owner = RulesPanel;
		super();
	}

	@Override
	public void init() {
		putValue(Action.NAME, "Agregar para CxC");
		putValue(Action.SHORT_DESCRIPTION, "Agregar nueva regla para cuentas por cobrar");
	}

	@Override
	protected void doAction(ActionEvent e) {
		owner.addCxcRule();
	}
}
