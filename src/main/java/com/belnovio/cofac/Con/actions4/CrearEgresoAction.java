/*
 * Action that adds an immediate-deduction expense to the fixed asset selected in a
 * FixedAssetPanel. It is enabled only with write access and exactly one selected row, rechecked on
 * each "TABLE_ROW_SELECTION" event.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.cofac.dto.empresa.contabilidad.ActivoFijoDto;
import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class CrearEgresoAction extends DefaultAction
{
	final FixedAssetPanel parent;
	
	CrearEgresoAction( FixedAssetPanel owner)
	{
		parent=owner;
		super();
	}
	
	protected void init()
	{
		setEnabled(checkEnabled());
		putValue(Action.NAME, "Crear Egreso");
		parent.addListener("TABLE_ROW_SELECTION", new ConEnableListener(this));
	}

	public void doAction(ActionEvent e)
	{
		parent.addImmediateDeductionExpense();
	}

	@Override
	protected boolean checkEnabled()
	{
		if(parent.getAccessControl().canWrite())
		{
			if(parent.getTable()!=null)
				if(parent.getTable().getSelectedRowCount()==1)
				{
					// Only rows with pagoId 0 qualify. ModificarEgresoAction takes rows with
					// pagoId above 0, so for one row at most one of the two actions is enabled.
					return(parent.getTable().getSelectedPojo().getPagoId()==0);
				}
		}
		
		return(false);
	}
}
