/*
 * On each key release, casts the event's component to BigDecimalTextField and passes it, with the
 * panel, to PartidasPanel2.onBigDecimalKey.
 */
package com.belnovio.cofac.cfdi.payment;

import com.belnovio.common.swing.components.BigDecimalTextField;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class BigDecimalKeyAdapter extends KeyAdapter
{
	final PartidasPanel2 owner;

	BigDecimalKeyAdapter(PartidasPanel2 owner)
	{
		this.owner = owner;
	}

	@Override
	public void keyReleased(KeyEvent e)
	{
		// Attach this adapter only to BigDecimalTextField components, or the cast throws
		// ClassCastException.
		PartidasPanel2.onBigDecimalKey(owner, (BigDecimalTextField) e.getComponent());
	}
}
