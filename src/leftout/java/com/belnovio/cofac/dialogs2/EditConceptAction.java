/*
 * Swing action that edits the selected concept through owner.editSelected. It is enabled only
 * while exactly one row of the host's table is selected.
 */
package com.belnovio.cofac.dialogs2;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class EditConceptAction extends DefaultAction
{
	final ActionHost owner;

	EditConceptAction(ActionHost owner)
	{
		this.owner = owner;
	}

	public void init()
	{
		// Computed before the listener is added, so the state starts from the current selection.
		// Later selection changes go to an EditSelectionListener built on this action.
		setEnabled(checkEnabled());
		putValue(NAME, "Editar");
		putValue(SHORT_DESCRIPTION, "Editar el concepto seleccionado");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_edit.png"));
		owner.table.getSelectionModel().addListSelectionListener(new EditSelectionListener(this));
	}

	protected void doAction(ActionEvent actionEvent)
	{
		owner.editSelected();
	}

	@Override
	protected boolean checkEnabled()
	{
		return owner.table.getSelectedRowCount() == 1;
	}
}
