/*
 * A navigation action that moves a PojoPagedPanel back one page. It is enabled while the session
 * is active and the page index is above zero. That state is recomputed on Observer updates from
 * the navigator and through the RefreshInfo listener it registers in init.
 */
package com.belnovio.cofac.Con.actions;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

/**
 * Go to previous page
 */
final class PreviousPageAction2 extends DefaultAction implements Observer {

  final PojoPagedPanel navigator;

  PreviousPageAction2(PojoPagedPanel navigator) {
    // assigned before super() because init() runs during construction and uses it
    this.navigator = navigator;
    super();
  }

  protected void init() {
    this.setEnabled(this.checkEnabled());
    this.navigator.registerObserver(this);

    this.putValue(DefaultAction.NAME, "Anterior");
    this.putValue(DefaultAction.SHORT_DESCRIPTION, "Ir a la página anterior");
    this.putValue(DefaultAction.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/resultset_previous.png"));
    this.navigator.addListener("RefreshInfo", new EnabledPropertyForwarder(this));
  }

  protected void doAction(ActionEvent e) {
    navigator.goToPreviousPage();
  }

  @Override
  protected boolean checkEnabled() {
    // The action is disabled on the first page, index 0, even while the session is active; index 1
    // enables it.
    return navigator.getSession().isActive()
      && navigator.pageIndex > 0;
  }

  @Override
  public void update(Observable arg0, Object arg1) {
    this.setEnabled(this.checkEnabled());
  }
}
