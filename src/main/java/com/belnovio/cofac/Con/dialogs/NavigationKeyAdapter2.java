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
		// Down moves focus to the employee list. Enter accepts the dialog.
		if (e.getKeyCode() == KeyEvent.VK_DOWN) {
			owner.employeeList.requestFocusInWindow();
		} else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
			owner.clickAccept();
		}
	}
}
