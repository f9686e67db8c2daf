/*
 * Relays every action event to the owning dialog's focusNextInvalidField, whatever the event's
 * source or command.
 */
package com.belnovio.cofac.cfdi.payment;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

/**
 * Swing action whose doAction calls owner.addDeduccion; whether it is enabled comes from
 * owner.canAddDeduccion.
 */
final class AddDeductionAction extends DefaultAction
{
	final PartidasPanel2 owner;

	AddDeductionAction(PartidasPanel2 owner)
	{
		this.owner = owner;
	}

	public void init()
	{
		// The enabled state is computed once here, before the listener below exists.
		setEnabled(checkEnabled());
		putValue(NAME, "Agregar");
		putValue(SHORT_DESCRIPTION, "Agregar detalle de incapacidad");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_add.png"));
		// After init, the enabled state changes only when the owner fires a "DeduccionIncapacidad"
		// property change.
		owner.addPropertyChangeListener("DeduccionIncapacidad", new DeduccionListener(this));
	}

	protected void doAction(ActionEvent actionEvent)
	{
		owner.addDeduccion();
	}

	@Override
	protected boolean checkEnabled()
	{
		return owner.canAddDeduccion();
	}
}
