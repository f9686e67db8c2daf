/*
 * Each time the regime selector window becomes active, this calls focusAppliesTo on its owner to
 * set the focus inside it.
 */
package com.belnovio.cofac.dialogs;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowActivationListener extends WindowAdapter {
	final RegimenSelectorDialog owner;

	WindowActivationListener(RegimenSelectorDialog owner) {
		this.owner = owner;
	}

		@Override
		public void windowActivated(WindowEvent ev) {
			owner.focusAppliesTo();
		}
	}
