/*
 * Triggers a refresh of the product sales panel on every action event from the component it is
 * attached to.
 */
package com.belnovio.cofac.Con.report.Con;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class RefreshListener implements ActionListener {
	final ProductSalesReportPanel owner;

	RefreshListener(ProductSalesReportPanel owner) {
		this.owner = owner;
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		owner.refresh();
	}
}
