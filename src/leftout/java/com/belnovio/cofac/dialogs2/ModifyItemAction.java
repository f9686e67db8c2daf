/*
 * Swing action that modifies one cobro through owner.modificarCobro. It is enabled only while
 * exactly one row of cobrosTable is selected.
 */
package com.belnovio.cofac.dialogs2;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

class ModifyItemAction extends DefaultAction
{
	final CobrosDialog owner;

	ModifyItemAction(CobrosDialog owner)
	{
		this.owner = owner;
	}

	protected void init()
	{
		putValue(NAME, "Modificar");
		putValue(SHORT_DESCRIPTION, "Modifica el cobro seleccionado");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_edit.png"));
		// The initial state reflects the selection at init time. Later selection changes go to a
		// ModifySelectionListener built on this action.
		setEnabled(checkEnabled());
		owner.cobrosTable.getSelectionModel().addListSelectionListener(new ModifySelectionListener(this));
	}

	@Override
	protected boolean checkEnabled()
	{
		return owner.cobrosTable.getSelectedRowCount() == 1;
	}

	public void doAction(ActionEvent actionEvent)
	{
		owner.modificarCobro();
	}
}
