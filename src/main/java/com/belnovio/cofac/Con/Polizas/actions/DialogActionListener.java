/*
 * Forwards every action event it receives to the TraspasarDialog's refrescarOrigen method,
 * ignoring the event itself.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogActionListener implements ActionListener {
	final TraspasarDialog dialog;
	DialogActionListener(TraspasarDialog dialog)
	{
		this.dialog=dialog;
	}
	@Override
	public void actionPerformed(ActionEvent e) {
		dialog.refrescarOrigen();
	}
}
