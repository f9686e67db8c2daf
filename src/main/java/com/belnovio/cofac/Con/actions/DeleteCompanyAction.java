/*
 * Icon-only action that asks the owning view to delete the selected company; it is enabled only
 * when a company is selected and a user is logged in.
 */
package com.belnovio.cofac.Con.actions;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class DeleteCompanyAction extends DefaultAction implements Observer {

	final EmpresasView owner;
	DeleteCompanyAction(final EmpresasView owner){
		// assigned before super() so it is available during construction
		this.owner = owner;
		super();
	}
	
	public void init() {
		setEnabled(checkEnabled());
		putValue(Action.NAME,"");
		putValue(Action.SHORT_DESCRIPTION,"Eliminar la empresa seleccionada del sistema");
		putValue(Action.SMALL_ICON,ResourceUtils.getImage("com/famfamfam/silk/user_delete.png"));
		// Two triggers keep the state current: the app context's Observable notifications reach
		// update, and login_event covers session changes; both recompute the same two-part
		// condition.
		owner.getAppContext().addObserver(this);
		owner.addListener("login_event", (pc)->{
			setEnabled(checkEnabled());
		});
	}
	@Override
	protected boolean checkEnabled(){
		return owner.getAppContext().hasCompanySelected() && owner.isLoggedIn(); 
	}
	protected void doAction(final ActionEvent arg0) {
		owner.deleteEmpresa();
	}
	@Override
	public void update(Observable arg0, Object arg1) {
		this.setEnabled(checkEnabled());
	}

}
