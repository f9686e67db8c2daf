package com.belnovio.cofac.Con.dialogs;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class NavigationKeyAdapter2 extends KeyAdapter {

	final EmployeeSelectorDialog owner;

	NavigationKeyAdapter2(EmployeeSelectorDialog dialog) {
		owner = dialog;
	}

	@Override
	public void keyPressed(KeyEvent e) {
		// 40 is KeyEvent.VK_DOWN: it moves focus to the employee list. 10 is VK_ENTER: it accepts
		// the dialog.
		if (e.getKeyCode() == 40) {
			owner.employeeList.requestFocusInWindow();
		} else if (e.getKeyCode() == 10) {
			owner.clickAccept();
		}
	}
}
