/*
 * Action that deletes the constancia selected in a ConstanciaPanel through deleteSelected. It is
 * enabled only while exactly one row is selected. init sets the starting state and then follows
 * settled selection changes on the owner's table.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class EliminarAction extends DefaultAction
{
	final ConstanciaPanel owner;
	
	EliminarAction(ConstanciaPanel owner)
	{
		this.owner=owner;
		super();
	}
	
	public void init()
	{
		putValue(Action.NAME, "Eliminar");
		putValue(Action.SHORT_DESCRIPTION, "Eliminar Constancia");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/delete.png"));
		setEnabled(checkEnabled());
        owner.table.getSelectionModel().addListSelectionListener(event->{
            // getValueIsAdjusting is true while a drag is still in progress, so the enabled state
            // is recomputed once per finished selection rather than once for every intermediate
            // row.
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
