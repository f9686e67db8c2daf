/*
 * Swing action that deletes the selected cobros through owner.eliminarCobros. It is enabled while
 * at least one row of the owner's cobrosTable is selected.
 */
package com.belnovio.cofac.dialogs2;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

class DeleteItemAction extends DefaultAction
{
	final CobrosDialog owner;

	DeleteItemAction(CobrosDialog owner)
	{
		this.owner = owner;
	}

	protected void init()
	{
		putValue(NAME, "Eliminar");
		putValue(SHORT_DESCRIPTION, "Eliminar los cobros seleccionados");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_delete.png"));
		// The initial state reflects the selection at init time. Later selection changes go to a
		// TableSelectionListener built on this action.
		setEnabled(checkEnabled());
		owner.cobrosTable.getSelectionModel().addListSelectionListener(new TableSelectionListener(this));
	}

	@Override
	protected boolean checkEnabled()
	{
		return owner.cobrosTable.getSelectedRowCount() > 0;
	}

	public void doAction(ActionEvent actionEvent)
	{
		owner.eliminarCobros();
	}
}
