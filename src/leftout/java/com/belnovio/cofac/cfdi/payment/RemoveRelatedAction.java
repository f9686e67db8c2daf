package com.belnovio.cofac.cfdi.payment;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

/**
 * Elimina el o los items de CFDI relacionado seleccionados en la tabla.
 */
public final class RemoveRelatedAction extends DefaultAction {

	/**
	 * Padre
	 */
	final CfdiDialog owner;
    
	/**
	 * Contructor primario.
	 */
	protected RemoveRelatedAction(CfdiDialog ventana) {
		super();
		owner = ventana;
	}

    public void init() {
		setEnabled(checkEnabled());
		putValue(NAME, "Quitar");
		putValue(SHORT_DESCRIPTION, "Quitar CFDIs relacionados");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/transmit_delete.png"));
		// Keeps enablement in step with the table selection. relacionadosTable must exist before
		// init runs.
		owner.relacionadosTable.getSelectionModel().addListSelectionListener(new SelectionEnablerE(this));
	}

	/**
	 * Se requiere al menos una fila seleccionada en la tabla.
	 */
	@Override
	protected boolean checkEnabled() {
		// Any number of rows above zero is accepted, so several related CFDIs can be removed at
		// once.
		return owner.relacionadosTable.getSelectedRowCount()>0;
	}
	
	protected void doAction(ActionEvent event) {
		owner.removeRelated();
	}
}
