/*
 * Action that deletes the selected opinion of an OpinionCumplimientoPanel, enabled only while
 * exactly one row of the panel's table is selected.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class DeleteOpinionAction extends DefaultAction
{
	final OpinionCumplimientoPanel owner;

	/**
	 * owner is assigned before super(), so init and checkEnabled can read it if the superclass
	 * constructor reaches them.
	 */
	DeleteOpinionAction(OpinionCumplimientoPanel owner)
	{
		this.owner=owner;
		super();
	}

	public void init()
	{
		putValue(Action.NAME, "Eliminar");
		putValue(Action.SHORT_DESCRIPTION, "Eliminar Opini\u00f3n");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/delete.png"));
		setEnabled(checkEnabled());
        // The state is rechecked after each finished selection change, so selecting a second row
        // disables delete and clearing the selection does too.
        owner.table.getSelectionModel().addListSelectionListener(event->{
            if(!event.getValueIsAdjusting())
            {
            	setEnabled(checkEnabled());
            }
        });
	}

	protected void doAction(ActionEvent e)
	{
		owner.deleteSelected();
	}

	@Override
	protected boolean checkEnabled()
	{
		return(owner.table.getSelectedRowCount()==1);
	}
}
