/*
 * ActionListener that calls refresh on the given NewSeveranceAction each time it fires.
 */
package com.belnovio.cofac.activofijo.baja;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RefreshActionListener implements ActionListener {

	final NewSeveranceAction panel;

	RefreshActionListener(NewSeveranceAction panel) {
		this.panel = panel;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		panel.refresh();
	}

}
