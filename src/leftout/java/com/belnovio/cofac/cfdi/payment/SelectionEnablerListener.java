/*
 * Keeps the owning EditDeduccionAction's enabled state in step with a list selection by re-running
 * checkEnabled.
 */
package com.belnovio.cofac.cfdi.payment;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnablerListener implements ListSelectionListener
{
	final EditDeduccionAction owner;

	SelectionEnablerListener(EditDeduccionAction owner)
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
			this.owner.setEnabled(this.owner.checkEnabled());
		}
	}
}
