/*
 * Action that edits the immediate-deduction expense of the fixed asset selected in a
 * FixedAssetPanel. It is enabled with write access, a single selected row and a pagoId above 0,
 * rechecked on each "TABLE_ROW_SELECTION" event.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.cofac.dto.empresa.contabilidad.ActivoFijoDto;
import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class ModificarEgresoAction extends DefaultAction
{
	final FixedAssetPanel parent;
	
	ModificarEgresoAction( FixedAssetPanel owner)
	{
		parent=owner;
		super();
	}
	
	protected void init()
	{
		setEnabled(checkEnabled());
		putValue(Action.NAME, "Modificar Egreso");
		parent.addListener("TABLE_ROW_SELECTION", new ConPropertyEnablerB(this));
	}

	public void doAction(ActionEvent e)
	{
		parent.editImmediateDeductionExpense();
	}

	@Override
	protected boolean checkEnabled()
	{
		// Counterpart of CrearEgresoAction: a row with pagoId 0 enables creation instead, so the
		// two actions are never enabled for the same row.
		if(parent.getAccessControl().canWrite())
		{
			if(parent.getTable()!=null)
				if(parent.getTable().getSelectedRowCount()==1)
				{
					return(parent.getTable().getSelectedPojo().getPagoId()>0);
				}
		}
		
		return(false);
	}
}
