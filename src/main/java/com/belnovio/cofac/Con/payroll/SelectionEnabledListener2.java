/*
 * Re-evaluates a show-XML action's enabled state when a list selection changes.
 */
package com.belnovio.cofac.Con.payroll;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionEnabledListener2
	implements ListSelectionListener
{
	final ShowXmlAction owner;

	SelectionEnabledListener2(ShowXmlAction owner)
	{
		this.owner = owner;
	}

	public void valueChanged(ListSelectionEvent e)
	{

		// Intermediate events fired while the selection is still being adjusted are ignored, so
		// the check runs once the selection settles.
		if (!e.getValueIsAdjusting())
		{
			owner.setEnabled(owner.checkEnabled());
		}
	}
}
