/*
 * Mouse listener that shows the indemnity dialog's other-payments info on every click, whatever
 * the button or click count.
 */
package com.belnovio.cofac.Con.payroll;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class RowClickAdapter extends MouseAdapter {

	final IndemnizacionDialog owner;
	
	RowClickAdapter(IndemnizacionDialog owner) {
		this.owner = owner;
	}

	@Override
	public void mouseClicked(MouseEvent ev) {
		owner.showOtrosPagosInfo();
	}
}
