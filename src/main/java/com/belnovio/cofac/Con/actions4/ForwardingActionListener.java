/*
 * Listener that ignores the event's details and asks its ContabilidadElectronicaPanel to refresh
 * its balanza fields on every action.
 */
package com.belnovio.cofac.Con.actions4;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ForwardingActionListener implements ActionListener
{
	final ContabilidadElectronicaPanel owner;
	
	ForwardingActionListener(ContabilidadElectronicaPanel owner)
	{
		this.owner=owner;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		owner.updateBalanzaFields();
	}
}
