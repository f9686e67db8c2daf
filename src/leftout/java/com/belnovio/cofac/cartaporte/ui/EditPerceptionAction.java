/*
 * Sets up an Editar action for the payroll panel's perceptions table, enabled only while exactly
 * one perception row is selected.
 */
package com.belnovio.cofac.cartaporte.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class EditPerceptionAction extends DefaultAction {
	final IngresoNominaPanel owner;
	EditPerceptionAction(IngresoNominaPanel owner) {
		this.owner=owner;		
	}
	public void init() {
		// The enabled state is set here from the current selection; the listener below is handed
		// this action for later changes.
		setEnabled(checkEnabled());		
        putValue(Action.NAME, "Editar");
        putValue(Action.SHORT_DESCRIPTION, "Modificar la información de la percepción");        
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_edit.png"));
        owner.percepcionesTable.getSelectionModel().addListSelectionListener(new RowSelectionListener(this));
	}

	@Override
	protected void doAction(ActionEvent e) {
       owner.actualizarTotalLetra();	
	}

	@Override
	protected boolean checkEnabled() {
		// Requiring exactly one row means selecting two or more rows disables editing, while the
		// delete action stays enabled for them.
		return owner.percepcionesTable.getSelectedRowCount()==1;
	}
}
