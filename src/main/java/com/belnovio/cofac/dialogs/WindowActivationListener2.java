/*
 * Window listener that calls focusApplyTo on RegimeSelectorDialog each time the window is
 * activated, including when it is reactivated after another window.
 */
package com.belnovio.cofac.dialogs;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowActivationListener2 extends WindowAdapter {

	final RegimeSelectorDialog dialog;

	WindowActivationListener2(RegimeSelectorDialog regimeselectordialog) {
		super();
		dialog = regimeselectordialog;
	}

	public void windowActivated(WindowEvent e) {
		dialog.focusApplyTo();
	}
}
