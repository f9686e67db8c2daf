/*
 * "Modificar" action tied to the StudentEnrollmentPanel student combo; running it calls
 * owner.focusFirstEmpty. It starts enabled only if checkEnabled passes, and an
 * ItemSelectEnableListener on the combo receives every item-selection change.
 */
package com.belnovio.cofac.ingreso.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class EditAlumnoAction extends DefaultAction {

	final StudentEnrollmentPanel owner;

	EditAlumnoAction(StudentEnrollmentPanel owner) {
		super();
		this.owner = owner;
	}

	public void init() {
		setEnabled(checkEnabled());
		putValue(Action.NAME, "Modificar");
		putValue(Action.SHORT_DESCRIPTION, "Modificar la información del alumno seleccionado");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_edit.png"));
		owner.studentCombo.addItemListener(new ItemSelectEnableListener(this));
	}

	protected void doAction(ActionEvent evt) {
		owner.focusFirstEmpty();
	}

	@Override
	protected boolean checkEnabled() {
		return owner.studentCombo.getSelectedItem() != null;
	}
}
