/*
 * Drop-down toolbar action whose menu holds one entry, a PDF export of polizas for a
 * PolizaListPanel. It stays enabled while at least one row is selected. Two sources refresh that
 * state: a table selection listener and the owner's observer notifications, which arrive through
 * update.
 */
package com.belnovio.cofac.Con.actions4;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

public class ExportarAction extends ShowDropDownMenuAction implements Observer
{
	final PolizaListPanel owner;
	
	public ExportarAction(PolizaListPanel owner)
	{
		this.owner=owner;
		
		// The menu actions are built inside the super() call; owner is assigned above it, so it is
		// already available to them.
		super(new Action[]{
			new ExportPolizasPdfAction(owner)
		});
	}
	
	protected void init()
	{
		setEnabled(checkEnabled());
		owner.registerObserver(this);
		putValue(Action.NAME, "Exportar");
		putValue(Action.SHORT_DESCRIPTION, "Exportar p\u00f3lizas");
		putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/go-down.png"));
		owner.getTable().getSelectionModel().addListSelectionListener(new SelectionEnablerListener(this));
	}

	protected boolean checkEnabled()
	{
		return(owner.getTable().getSelectedRowCount()>0);
	}
	
	@Override
	public void update(Observable o, Object arg)
	{
		setEnabled(checkEnabled());
	}
}
