/*
 * Key listener for a VentaInformacionDialog that calls marcarCambio whenever the released key
 * passes FormUtils.isNumericKey; other keys are ignored.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.util.FormUtils;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

	class KeyReleaseListener extends KeyAdapter{
		final VentaInformacionDialog owner;
		KeyReleaseListener(VentaInformacionDialog owner){this.owner=owner;}
		@Override
		public void keyReleased(KeyEvent e) {
			if(FormUtils.isNumericKey(e.getKeyCode())){
				owner.marcarCambio();
			}
		}		
	}
