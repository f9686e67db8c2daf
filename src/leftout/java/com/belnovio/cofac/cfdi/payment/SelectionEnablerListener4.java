/*
 * Keeps the owning PercepcionSelectionHost's enabled state in step with a list selection by
 * re-running checkEnabled.
 */
package com.belnovio.cofac.cfdi.payment;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnablerListener4 implements ListSelectionListener
{
	final PercepcionSelectionHost owner;

	SelectionEnablerListener4(PercepcionSelectionHost owner)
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
