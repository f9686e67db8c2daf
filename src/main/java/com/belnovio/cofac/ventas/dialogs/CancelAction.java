/*
 * Swing action with a label, tooltip and icon that closes the owning ClienteDialog by calling its
 * cerrar method when triggered.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

/**
 * Accion para cancelar el dialogo de seleccion del cliente.
 */
final class CancelAction extends DefaultAction{
	final ClienteDialog owner;
	
	CancelAction(ClienteDialog owner){
		// Set before super(), as in AddAddressAction, so owner is already available to any
		// superclass constructor code.
		this.owner=owner;
		super();
	}
	
	@Override
	public void init() {
		putValue(NAME, "Cancelar");
		putValue(SHORT_DESCRIPTION, "Cancela la selección del cliente");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/cancel.png"));
	}	
	@Override
	protected void doAction(ActionEvent e) {
		owner.cerrar();
	}
}
