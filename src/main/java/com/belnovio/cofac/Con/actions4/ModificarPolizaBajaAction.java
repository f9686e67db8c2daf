/*
 * Action labelled as editing the accounting poliza of a fixed-asset disposal, acting on a
 * FixedAssetPanel. Its enabled state follows the panel's "TABLE_ROW_SELECTION" events. It requires
 * write access and exactly one selected row whose polizaBajaId is above 0.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.cofac.dto.empresa.contabilidad.ActivoFijoDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class ModificarPolizaBajaAction extends DefaultAction
{
	final FixedAssetPanel parent;
	
	ModificarPolizaBajaAction( FixedAssetPanel owner)
	{
		parent=owner;
		super();
	}
	
	protected void init()
	{
		// The enabled state is computed before the listener is registered, so it reflects whatever
		// selection the table already has when init runs.
		setEnabled(checkEnabled());
		putValue(Action.NAME, "Modificar P\u00f3liza");
		putValue(Action.SHORT_DESCRIPTION, "Modificar p\u00f3liza contable de la baja del activo");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_edit.png"));
		parent.addListener("TABLE_ROW_SELECTION", new PropertyChangeEnabler(this));
	}

	public void doAction(ActionEvent e)
	{
		parent.notImplemented();
	}

	@Override
	protected boolean checkEnabled()
	{
		if(parent.getAccessControl().canWrite())
		{
			if(parent.getTable()!=null)
				if(parent.getTable().getSelectedRowCount()==1)
				{
					return(parent.getTable().getSelectedPojo().getPolizaBajaId()>0);
				}
		}
		
		return(false);
	}
}
