/*
 * Builds a DefaultAction subclass whose rule is a plain flag and binds it to a menu item. The test
 * checks that a click while the rule says no does not reach doAction. After the flag changes and
 * the enabled state is recomputed, the item follows and a click runs the action once.
 */
package com.belnovio.common.swing.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;

import javax.swing.JMenuItem;

import org.junit.jupiter.api.Test;

/**
 * The base of the program's actions: a subclass tells in checkEnabled() whether it can run now,
 * and listeners keep its enabled state in step with that rule.
 */
class DefaultActionTest {

	/**
	 * The flag stands for the selection the real rule would test. runs counts how many times
	 * doAction was reached.
	 */
	static class CobrarAction extends DefaultAction {
		boolean allowed;
		int runs;

		@Override
		protected void init() {
			putValue(NAME, "Cobrar");
		}

		@Override
		protected boolean checkEnabled() {
			return allowed;
		}

		@Override
		protected void doAction(ActionEvent e) {
			runs++;
		}
	}

	@Test
	void runsOnlyWhileItsRuleAllowsIt() {
		CobrarAction action = new CobrarAction();
		// built into a menu before any row is selected: the rule says no
		JMenuItem item = new JMenuItem(action);

		// a click that reaches the action while its rule says no does no work
		action.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, "Cobrar"));
		// runs stays at 0 because actionPerformed checked the rule before calling doAction.
		assertEquals(0, action.runs);

		// a row is selected and the selection listener recomputes the state from the rule
		action.allowed = true;
		// setEnabled fires the property change the menu item listens to, which enables the item.
		action.setEnabled(action.checkEnabled());
		assertTrue(item.isEnabled());
		// doClick goes through the item's listener to actionPerformed, and with the rule now true,
		// to doAction.
		item.doClick();
		assertEquals(1, action.runs);
	}
}
