/*
 * Key listener that marks the loan form as needing recalculation on every typed character.
 */
package com.belnovio.cofac.Con.payroll;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class KeyTypedAdapter extends KeyAdapter {
	
	final LoanFormDialog owner;
	
	KeyTypedAdapter(LoanFormDialog owner) {
		this.owner = owner;
	}

	@Override
	public void keyTyped(KeyEvent ev) {
		owner.markRecalcNeeded();
	}
}
