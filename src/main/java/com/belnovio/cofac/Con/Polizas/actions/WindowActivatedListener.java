/*
 * Calls the ExpenseDialog's focusConcepto method every time its window is activated, including on
 * reactivation after switching windows.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowActivatedListener extends WindowAdapter {
	final ExpenseDialog dialog;
	WindowActivatedListener(ExpenseDialog dialog)
	{
		this.dialog=dialog;
	}
	@Override
	public void windowActivated(final WindowEvent evt) {
		dialog.focusConcepto();		
	}
}
