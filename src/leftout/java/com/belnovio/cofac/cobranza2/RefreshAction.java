/*
 * Action that reloads the IssuedPaymentReconciliation panel's listings through its refresh method.
 * It is enabled only while the panel's permissions are editable. Call init after construction: it
 * sets that first state, the name, description and icon, and subscribes the action to the panel as
 * an Observer so each notification re-checks the permissions.
 */
package com.belnovio.cofac.cobranza2;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class RefreshAction
	extends DefaultAction
	implements Observer {

	RefreshAction(IssuedPaymentReconciliation panel){
		super();
		this.panel=panel;
		
	}
	
	protected void init(){
		this.setEnabled(checkEnabled());
		panel.addObserver(this);
		this.putValue(Action.NAME,"Actualizar");
		this.putValue(Action.SHORT_DESCRIPTION,"Actualizar listados");
		this.putValue(Action.SMALL_ICON,ResourceUtils.getImage("com/famfamfam/silk/arrow_refresh.png"));
	}

	final IssuedPaymentReconciliation panel;

	@Override
	protected boolean checkEnabled(){
		return panel.getPermissions().isEditable();
	}
	
	@Override
	protected void doAction(ActionEvent ae){
		panel.refresh();
	}


	@Override
	public void update(Observable o,Object arg){
		this.setEnabled(checkEnabled());
	}
}
