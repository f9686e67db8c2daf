/*
 * Keeps the owning PercepcionRowsAction's enabled state in step with a list selection through
 * checkEnabled.
 */
package com.belnovio.cofac.cfdi.payment;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnablerListener3 implements ListSelectionListener
{
	final PercepcionRowsAction owner;

	SelectionEnablerListener3(PercepcionRowsAction owner)
	{
		this.owner = owner;
	}

	@Override
	public void valueChanged(ListSelectionEvent e)
	{
		// Skips intermediate events while the selection is still changing, so the check runs once
		// per finished change.
		if (!e.getValueIsAdjusting())
		{
			owner.setEnabled(owner.checkEnabled());
		}
	}
}
