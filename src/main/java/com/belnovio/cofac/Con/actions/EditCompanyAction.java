/*
 * Icon-only action that opens the selected company for editing through EmpresasView.editEmpresa.
 * It is enabled only while the application context has a company selected and the view is logged
 * in. init sets up two paths that recompute that state: one as an Observer of the application
 * context, the other as a listener on the view's login_event.
 */
package com.belnovio.cofac.Con.actions;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class EditCompanyAction extends DefaultAction implements Observer {
	final EmpresasView owner;

	EditCompanyAction(EmpresasView owner) {
		this.owner = owner;
	}

	@Override
	public void init() {
		this.setEnabled(checkEnabled());
		this.putValue(Action.NAME, "");
		this.putValue(Action.SHORT_DESCRIPTION, "Editar la empresa seleccionada");
		this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/user_edit.png"));

		this.owner.getAppContext().addObserver(this);
		this.owner.addListener("login_event",
				(PropertyChangeEvent evt) -> setEnabled(checkEnabled()));
	}

	@Override
	protected boolean checkEnabled() {
		return this.owner.getAppContext().hasCompanySelected() && this.owner.isLoggedIn();
	}

	@Override
	protected void doAction(ActionEvent ie) {
		this.owner.editEmpresa();
	}

	@Override
	public void update(Observable o, Object arg) {
		setEnabled(checkEnabled());
	}
}
