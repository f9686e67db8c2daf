/*
 * Hands editing of related CFDI rows to the owner's editRelated. init sets its texts and icon and
 * attaches a listener to relacionadosTable's selection model, so that table must exist before init
 * runs.
 */
package com.belnovio.cofac.cfdi.payment;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

/**
 * Modifica los items de CFDI relacionado.
 */
public final class EditRelatedAction extends DefaultAction {

	/**
	 * Padre
	 */
	final CfdiDialog owner;
    
	/**
	 * Contructor primario.
	 */
	protected EditRelatedAction(CfdiDialog ventana) {
		super();
		owner = ventana;
	}

    public void init() {
		// The state is first taken from whatever selection exists when init runs, before any
		// selection event arrives.
		setEnabled(checkEnabled());
		putValue(NAME, "Modificar");
		putValue(SHORT_DESCRIPTION, "Modificar los CFDIs relacionados");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/transmit_edit.png"));
		owner.relacionadosTable.getSelectionModel().addListSelectionListener(new SelectionEnablerC(this));
	}
	
	protected void doAction(ActionEvent event) {
		owner.editRelated();
	}

	/**
	 * Se requiere exactamente una seleccion en la tabla.
	 */
	@Override
	protected boolean checkEnabled() {
		return owner.relacionadosTable.getSelectedRowCount()==1;
	}
}
