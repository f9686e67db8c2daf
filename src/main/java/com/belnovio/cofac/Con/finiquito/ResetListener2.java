/*
 * Resets the panel when the action fires, and shows the message of any exception in an error
 * dialog over the panel's window instead of letting it escape the listener.
 */
package com.belnovio.cofac.Con.finiquito;

import static com.belnovio.cofac.util2.CatalogConstants.errorMessage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

class ResetListener2 implements ActionListener {
	final PayrollCalculationPanel panel;

	ResetListener2(PayrollCalculationPanel objTituloSat) {
		panel = objTituloSat;
	}

	@Override
	public void actionPerformed(ActionEvent arg0) {
		try {
			panel.reset();
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(panel.getWindow(), errorMessage(ex), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
}
