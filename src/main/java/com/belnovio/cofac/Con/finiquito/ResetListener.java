/*
 * Calls the owner's reset when the watched item becomes selected and ignores deselection. Any
 * exception's message is shown in an error dialog over the owner's window.
 */
package com.belnovio.cofac.Con.finiquito;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JOptionPane;

class ResetListener implements ItemListener {
	final AnnualPayrollCalculationPanel owner;

	ResetListener(AnnualPayrollCalculationPanel owner) {
		this.owner = owner;
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		if (e.getStateChange() == ItemEvent.SELECTED) {
			try {
				owner.reset();
			} catch (Exception e2) {
				JOptionPane.showMessageDialog(owner.getWindow(), e2.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
}
