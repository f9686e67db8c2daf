/*
 * Calls the owner's notifyAlphabeticKey on key release when the key code, read as a code point, is
 * alphabetic. VK_A to VK_Z share their codes with 'A' to 'Z'.
 */
package com.belnovio.cofac.dialogs2;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class AlphabeticKeyAdapter extends KeyAdapter
{
	final AlphabeticKeyOwner owner;

	AlphabeticKeyAdapter(AlphabeticKeyOwner owner)
	{
		this.owner = owner;
	}

	@Override
	public void keyReleased(KeyEvent e)
	{
		if (Character.isAlphabetic(e.getKeyCode()))
		{
			owner.notifyAlphabeticKey();
		}
	}
}
