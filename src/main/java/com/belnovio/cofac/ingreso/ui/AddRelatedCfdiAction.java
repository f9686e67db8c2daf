/*
 * Action labeled "Agregar" with a silk icon; each trigger is forwarded to the owning panel's
 * agregarRelacionado.
 */
package com.belnovio.cofac.ingreso.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public final class AddRelatedCfdiAction extends DefaultAction {
	final IngresoPanel owner;

	/**
	 * Because the class is final, this protected constructor limits creation to this package;
	 * doAction dereferences the owner, so it must not be null.
	 */
	protected AddRelatedCfdiAction(IngresoPanel owner) {
		this.owner = owner;
	}

	@Override
	public void init() {
        putValue(NAME, "Agregar");
        putValue(SHORT_DESCRIPTION, "Agregar CFDIs relacionados");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/transmit_add.png"));
	}

	/* (non-Javadoc)
	 * @see com.belnovio.common.swing.action.DefaultAction#doAction(java.awt.event.ActionEvent)
	 */
	@Override
	protected void doAction(ActionEvent ev) {
		owner.agregarRelacionado();
	}

}
