/*
 * Icon-only action that asks the owning view to reload its company list, enabled only while a user
 * is logged in.
 */
package com.belnovio.cofac.Con.actions;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class RefreshCompaniesAction extends DefaultAction  {

	final EmpresasView owner;

	RefreshCompaniesAction(final EmpresasView owner){
		// assigned before super() so it is available during construction
		this.owner = owner;
		super();
	}
	@Override
	public void init() {
		setEnabled(checkEnabled());
		this.putValue(Action.NAME, "");
		this.putValue(Action.SHORT_DESCRIPTION, "Actualizar listado de empresas");
		this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/arrow_refresh.png"));
		// Each login_event recomputes the enabled state, so the button turns on after login and
		// off after logout without polling.
		owner.addListener("login_event", (pc)->{
			setEnabled(checkEnabled());
		});
	}
	@Override
	protected boolean checkEnabled() {
		return  owner.isLoggedIn();
	}
	@Override
	protected void doAction(ActionEvent arg0) {
		owner.refreshEmpresas();
	}

}
