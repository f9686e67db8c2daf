/*
 * Action listener attached to the critical-only checkbox; every click calls reset on the stock
 * report panel.
 */
package com.belnovio.cofac.Con.actions.con;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ResetListener implements ActionListener {

	final ProductStockReportPanel report;
	
	  ResetListener(ProductStockReportPanel panel) {
		report=panel;
	}

	public void actionPerformed(ActionEvent e) {
		  report.reset();
	    }
}
