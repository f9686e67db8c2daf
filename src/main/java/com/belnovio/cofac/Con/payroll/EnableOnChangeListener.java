/*
 * Keeps a payment-modify action's enabled state in step with a watched component: each change
 * event re-runs the action's own enable check.
 */
package com.belnovio.cofac.Con.payroll;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class EnableOnChangeListener
	implements ChangeListener
{
	final ModifyPaymentAction owner;

	EnableOnChangeListener(final ModifyPaymentAction owner)
	{
		this.owner = owner;
	}

	public void stateChanged(ChangeEvent e)
	{

		owner.setEnabled(owner.checkEnabled());
	}
}
