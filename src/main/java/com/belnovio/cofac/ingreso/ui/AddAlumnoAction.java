/*
 * An action labelled Agregar that, when triggered, asks the StudentEnrollmentPanel to select a
 * tercero, and runs no enable check of its own.
 */
package com.belnovio.cofac.ingreso.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class AddAlumnoAction extends DefaultAction {

	final StudentEnrollmentPanel panel;

	AddAlumnoAction(StudentEnrollmentPanel panel) {
		this.panel = panel;
	}

	/**
	 * Sets the label, the tooltip and the silk icon from the classpath that bound buttons show.
	 */
	@Override
	public void init() {
		putValue(Action.NAME, "Agregar");
		putValue(Action.SHORT_DESCRIPTION, "Agregar nuevo alumno");
		putValue(Action.SMALL_ICON,
				ResourceUtils.getImage("com/famfamfam/silk/table_add.png"));
	}

	@Override
	protected void doAction(ActionEvent evt) {
		this.panel.selectTercero();
	}

}
