/*
 * A navigation action that jumps a PojoPagedPanel to its last page. It stays enabled only while
 * the session is active and pages remain after the current one. It re-evaluates that state both as
 * an Observer of the navigator and through the RefreshInfo listener it registers in init.
 */
package com.belnovio.cofac.Con.actions;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

/**
 * Go to last page
 */
final class LastPageAction2 extends DefaultAction implements Observer {
  final PojoPagedPanel navigator;

  LastPageAction2(PojoPagedPanel navigator) {
    // assigned before super() because init() runs during construction and uses it
    this.navigator = navigator;
    super();
  }

  protected void init() {
    this.setEnabled(this.checkEnabled());
    this.navigator.registerObserver(this);
    this.putValue(DefaultAction.NAME, "Última");
    this.putValue(DefaultAction.SHORT_DESCRIPTION, "Ir a la última página");
    this.putValue(DefaultAction.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/resultset_last.png"));
    this.navigator.addListener("RefreshInfo", new ObjectEnabler(this));
  }

  protected void doAction(ActionEvent e) {
    navigator.goToLastPage();
  }

  @Override
  protected boolean checkEnabled() {
    // pageIndex is zero-based, so with pageCount 5, index 3 enables the action and index 4
    // disables it.
    return navigator.getSession().isActive() && navigator
      .pageIndex + 1 < navigator.pageCount;
  }

  @Override
  public void update(Observable arg0, Object arg1) {
    this.setEnabled(this.checkEnabled());
  }
}
