/*
 * Each user-input update, from any component, runs the static InvoiceItemDialog.refreshTotals for
 * the owning dialog. The component argument is not used.
 */
package com.belnovio.cofac.cfdi.payment;

import com.belnovio.common.swing.action.UserInputListener;

import javax.swing.JComponent;

class UserInputForwarder implements UserInputListener
{
	final InvoiceItemDialog owner;

	UserInputForwarder(InvoiceItemDialog panel)
	{
		this.owner = panel;
	}

	@Override
	public void update(JComponent component)
	{
		InvoiceItemDialog.refreshTotals(this.owner);
	}
}
