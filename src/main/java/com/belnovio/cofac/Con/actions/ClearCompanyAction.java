/*
 * Icon-only action that clears the view's company selection. It is enabled only when a company is
 * selected and a user is logged in, and it tracks both conditions.
 */
package com.belnovio.cofac.Con.actions;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class ClearCompanyAction extends DefaultAction implements Observer {

  ClearCompanyAction(EmpresasView empresasView) {

    this.view = empresasView;
  }

  public void init() {

    setEnabled(this.checkEnabled());
    putValue(Action.NAME, "");
    putValue(Action.SHORT_DESCRIPTION, "Limpia la selecci\u00f3n de empresa");
    putValue(Action.SMALL_ICON, ResourceUtils.getImage("org/freedesktop/tango/16x16/actions/edit-clear.png"));
    // The action observes the session so that it is updated whenever the company selection
    // changes.
    view.getAppContext().addObserver(this);
    view.addListener("login_event", event -> setEnabled(checkEnabled()));
  }

  @Override
  protected boolean checkEnabled() {

    // Both conditions must hold, so the action is disabled after logout even if a company is still
    // selected.
    return view.getAppContext().hasCompanySelected() && view.isLoggedIn();
  }

  @Override
  protected void doAction(ActionEvent action) {

    view.clearEmpresaSelection();
  }

  @Override
  public void update(Observable o, Object arg) {

    setEnabled(checkEnabled());
  }

  final EmpresasView view;
}
