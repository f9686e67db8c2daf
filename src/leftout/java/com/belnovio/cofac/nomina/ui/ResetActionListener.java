/*
 * Resets the owning panel when an action event fires. Any exception from the reset is shown in an
 * error dialog over the panel's dialog parent instead of propagating to the event thread.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.accounting2.MonthNames;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

class ResetActionListener implements ActionListener {
	final ExcelReportAction panel;
	ResetActionListener(ExcelReportAction parent) {
		panel = parent;
	}
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			panel.reset();
		} catch(Exception ex) {
			JOptionPane.showMessageDialog(panel.getDialogParent(), MonthNames.getErrorMessage(ex), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
}
