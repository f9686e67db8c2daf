/*
 * Swing action that starts an address addition on the owning ClienteDialog through
 * agregarDomicilio. It starts disabled, and a listener on clientesTable's selection model
 * re-checks checkEnabled once each selection change settles.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

/**
 * Accion para agregar un domicilio al cliente seleccionado.
 */
final class AddAddressAction extends DefaultAction{
	final ClienteDialog owner;
	
	AddAddressAction(ClienteDialog owner){
		// owner must be set before the superclass constructor runs init()
		this.owner=owner;
		super();
	}
	
	@Override
	public void init() {
		putValue(NAME, "Agregar Domicilio");
		putValue(SHORT_DESCRIPTION, "Agregar nuevo domicilio al cliente seleccionado");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/book_add.png"));
		this.setEnabled(false);
		
		owner.clientesTable.getSelectionModel().addListSelectionListener(e->{
			if(!e.getValueIsAdjusting())
				setEnabled(checkEnabled());
		});			
	}

	@Override
	protected boolean checkEnabled() {
		// Zero rows and several rows both disable the action, so agregarDomicilio only runs while
		// exactly one client row is selected.
		return owner.clientesTable.getSelectedRowCount()==1;
	}
	
	@Override
	protected void doAction(ActionEvent e) {
		owner.agregarDomicilio();	
	}
}
