/*
 * Any mouse click on the attached component, single or double, calls
 * InvoiceItemDialog.openSatCatalog for the owning dialog.
 */
package com.belnovio.cofac.cfdi.payment;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ClickListener extends MouseAdapter
{
	final InvoiceItemDialog owner;

	ClickListener(InvoiceItemDialog owner)
	{
		this.owner = owner;
	}

	@Override
	public void mouseClicked(MouseEvent e)
	{
		InvoiceItemDialog.openSatCatalog(owner);
	}
}
