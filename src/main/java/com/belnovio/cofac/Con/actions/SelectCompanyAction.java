/*
 * Icon-only action that opens the view's company chooser and is enabled only while a user is
 * logged in.
 */
package com.belnovio.cofac.Con.actions;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class SelectCompanyAction extends DefaultAction {

  protected SelectCompanyAction(EmpresasView empresasView) {

    this.view = empresasView;
  }

  protected void init() {

    setEnabled(this.checkEnabled());
    putValue(Action.NAME, "");
    putValue(Action.SHORT_DESCRIPTION, "Mostrar dialogo para seleccionar una empresa");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/find.png"));
    // Re-checks the enabled state on each login_event from the view.
    view.addListener("login_event", event -> setEnabled(checkEnabled()));
  }

  @Override
  protected boolean checkEnabled() {

    return view.isLoggedIn();
  }

  @Override
  protected void doAction(ActionEvent action) {

    // The triggering event is passed through to the view along with the request.
    view.showEmpresaChooser(action);
  }

  final EmpresasView view;
}
