/*
 * Button action labelled "Agregar" with an address-book icon that asks the owning AsimiladoDialog
 * to add an address through agregarDomicilio.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class AddAddressAction extends DefaultAction 
{
	final AsimiladoDialog owner;
	
	protected AddAddressAction(AsimiladoDialog owner) {
		this.owner = owner;
	}
	
	protected void init() {
		putValue(Action.NAME, "Agregar");
		putValue(Action.SHORT_DESCRIPTION, "Agregar Domicilio");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/book_add.png"));
	}

	protected void doAction(ActionEvent e) {
		owner.agregarDomicilio();
	}
}
