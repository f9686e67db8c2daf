/*
 * Action listener that reloads the PTU options dialog's employees for the year and shows any
 * exception's message in an error dialog that has the options dialog as its parent.
 */
package com.belnovio.cofac.Con.payroll;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

class ShowErrorListener implements ActionListener {
	
	final PtuOptionsDialog owner;
	
	ShowErrorListener(PtuOptionsDialog ptuOptionsDialog) {
		this.owner = ptuOptionsDialog;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
		try{
			owner.loadEmployeesForYear();
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(owner, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
}
