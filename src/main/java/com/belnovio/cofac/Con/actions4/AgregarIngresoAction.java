/*
 * Swing action built with the license from the owner's app context; when performed, it asks the
 * owning PolizaListPanel to add a new póliza of tipo 1 (ingreso).
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class AgregarIngresoAction extends LicensedAction
{
	final PolizaListPanel owner;
	
	AgregarIngresoAction(PolizaListPanel owner)
	{
		// Assigned before super() so the field is already set while the superclass constructor
		// runs.
		this.owner=owner;
		super(owner.getAppContext().getLicense());
	}

	@Override
	protected void initialize()
	{
		putValue(Action.NAME, "Agregar Ingreso");
		putValue(Action.SHORT_DESCRIPTION, "Agregar nueva p\u00f3liza de ingreso");
	}

	@Override
	protected void perform(ActionEvent e)
	{
		// Tipo 1 is the same id the movements report lists as "Ingreso".
		owner.addPoliza(1);
	}
}
