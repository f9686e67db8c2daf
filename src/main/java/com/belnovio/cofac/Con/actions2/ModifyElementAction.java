/*
 * Button action that calls the owning addenda panel's editElement; it is enabled only while an
 * addenda is chosen and exactly one tree row other than row 0 is selected.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class ModifyElementAction extends DefaultAction {
	
	ModifyElementAction(AddendaPanel panel)
	{
		owner = panel;
	}

	public void init()
	{
		setEnabled(checkEnabled());

		putValue(NAME, "Modificar Elemento");
		putValue(SHORT_DESCRIPTION, "Modificar el elemento seleccionado");
		putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/layout_edit.png"));

		// Re-checking on combo and tree selection changes keeps the button state current; the
		// owner's combo and tree must exist before init runs.
		owner.addendaCombo.addActionListener(l -> setEnabled(checkEnabled()));
		owner.addendaTree.addTreeSelectionListener(l -> setEnabled(checkEnabled()));
	}

	@Override
	protected boolean checkEnabled()
	{
		return owner.addendaCombo.getSelectedItem() != null
				&& owner.addendaTree.getSelectionCount() == 1
				&& owner.addendaTree.isRowSelected(0) == false;
	}

	protected void doAction(ActionEvent e)
	{
		owner.editElement();
	}
	
	final AddendaPanel owner;
}
