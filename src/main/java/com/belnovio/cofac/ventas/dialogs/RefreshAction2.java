/*
 * Plain AbstractAction with no name, tooltip or icon that calls cancelar on its ClienteDialog when
 * performed.
 */
package com.belnovio.cofac.ventas.dialogs;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class RefreshAction2 extends AbstractAction{	
	final ClienteDialog owner;
	
	RefreshAction2(ClienteDialog owner){
		this.owner=owner;
	}
	@Override
	public void actionPerformed(ActionEvent e) {
		owner.cancelar();
	}	
}
