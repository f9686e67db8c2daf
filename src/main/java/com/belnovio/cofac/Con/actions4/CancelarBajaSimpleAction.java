/*
 * Action that cancels a simple disposal of a fixed asset by calling
 * FixedAssetPanel.cancelDisposal. It re-evaluates its enabled state on the panel's
 * "TABLE_ROW_SELECTION" events.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.cofac.dto.empresa.contabilidad.ActivoFijoDto;
import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class CancelarBajaSimpleAction extends DefaultAction
{
	final FixedAssetPanel parent;
	
	CancelarBajaSimpleAction( FixedAssetPanel owner)
	{
		parent=owner;
		super();
	}
	
	protected void init()
	{
		setEnabled(checkEnabled());
		putValue(Action.NAME, "Cancelar Baja Simple");
		parent.addListener("TABLE_ROW_SELECTION", new ModelPropertyListener(this));
	}

	public void doAction(ActionEvent e)
	{
		parent.cancelDisposal();
	}

	@Override
	protected boolean checkEnabled()
	{
		// Every failed guard falls through to false: no write access, no table yet, or zero or
		// several selected rows. With the constant first, equals gives false for a null status
		// instead of throwing.
		if(parent.getAccessControl().canWrite())
		{
			if(parent.getTable()!=null)
				if(parent.getTable().getSelectedRowCount()==1)
				{
					return("Baja".equals(parent.getTable().getSelectedPojo().getStatus()));
				}
		}
		
		return(false);
	}
}
