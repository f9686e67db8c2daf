/*
 * Toolbar action that opens the selected opinion record of an OpinionCumplimientoPanel by calling
 * its openConstancia method. It is enabled only while exactly one table row is selected. init sets
 * that state once, then registers a selection listener that recomputes it after each selection
 * change settles.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class AbrirOpinionAction extends DefaultAction
{
	final OpinionCumplimientoPanel owner;
	
	AbrirOpinionAction(OpinionCumplimientoPanel owner)
	{
		// The field is set before super(), so owner is already in place while the superclass
		// constructor runs.
		this.owner=owner;
		super();
	}
	
	public void init()
	{
		putValue(Action.NAME, "Abrir");
		putValue(Action.SHORT_DESCRIPTION, "Abrir Opini\u00f3n");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/belnovio/cofac/valkyrie/resources/images/16x16/pdf_icon.png"));
		setEnabled(checkEnabled());
        owner.table.getSelectionModel().addListSelectionListener(event->{
            if(!event.getValueIsAdjusting())
            {
            	setEnabled(checkEnabled());
            }
        });
	}

	protected void doAction(ActionEvent e)
	{
		owner.openConstancia();
	}
	
	@Override
	protected boolean checkEnabled()
	{
		return(owner.table.getSelectedRowCount()==1);
	}
}
