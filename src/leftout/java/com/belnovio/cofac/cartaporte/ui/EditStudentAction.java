/*
 * Sets up the Modificar action of the student line-item dialog, which calls the dialog's
 * editStudent. It is enabled only while the student combo has a selected item, and the combo's
 * item listener is handed this action.
 */
package com.belnovio.cofac.cartaporte.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class EditStudentAction extends DefaultAction {
	final StudentLineItemDialog owner;
	EditStudentAction(StudentLineItemDialog owner) {
		this.owner=owner;
	}
	public void init() {
		setEnabled(checkEnabled());		
        putValue(Action.NAME, "Modificar");
        putValue(Action.SHORT_DESCRIPTION, "Modificar la información del alumno seleccionado");        
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_edit.png"));
        owner.studentCombo.addItemListener(new ItemStateEnabler(this));
	}

	@Override
	protected void doAction(ActionEvent e) {
		owner.editStudent();
	}

	@Override
	protected boolean checkEnabled() {
		return owner.studentCombo.getSelectedItem()!=null;
	}
	
}
