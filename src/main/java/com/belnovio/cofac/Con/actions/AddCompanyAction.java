/*
 * Toolbar action with an icon and no text that asks the view to create a new company, and is
 * enabled only while the view reports a logged-in user.
 */
package com.belnovio.cofac.Con.actions;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class AddCompanyAction extends DefaultAction {

  AddCompanyAction(EmpresasView empresasView) {
    this.view = empresasView;
  }

  public void init() {

    setEnabled(this.checkEnabled());
    putValue(Action.NAME, "");
    putValue(Action.SHORT_DESCRIPTION, "Agregar nueva Empresa");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/user_add.png"));
    // Re-checks the enabled state on every login_event, so the button follows logins and logouts
    // after init.
    view.addListener("login_event", event -> setEnabled(checkEnabled()));
  }

  @Override
  protected boolean checkEnabled() {

    return view.isLoggedIn();
  }

  @Override
  protected void doAction(ActionEvent evt) {

    view.createEmpresa();

  }

  final EmpresasView view;
}
