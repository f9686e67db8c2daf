/*
 * A button action that shows or hides the filter panel of a PojoPagedPanel by inverting a
 * split-pane toggle model. It is enabled only while the navigator's session is active. That state
 * is checked once in init and again on each Observer update from the navigator it registers with.
 */
package com.belnovio.cofac.Con.actions;

import com.belnovio.cofac.Con.base.SplitPaneToggleModel;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JComponent;
import javax.swing.JSplitPane;

/**
 * This action will be associated to button which will 'show/hide' the filter
 * panel.
 */
public final class NavigatorFilterAction extends DefaultAction implements
  Observer {

  SplitPaneToggleModel splitToggle;
  final PojoPagedPanel owner;

  public NavigatorFilterAction(PojoPagedPanel owner, JSplitPane splitPane,
                               JComponent componentOne, JComponent componentTwo) {
    // assigned before super() because init() runs during construction and uses it
    this.owner = owner;
    super();

    // The toggle model is created after super(), so init() must not use it; only doAction does.
    this.splitToggle = new SplitPaneToggleModel(splitPane, componentOne,
      componentTwo);
  }

  protected void init() {
    this.setEnabled(this.checkEnabled());
    this.owner.registerObserver(this);

    this.putValue(DefaultAction.NAME, "Filtro");
    this.putValue(DefaultAction.SHORT_DESCRIPTION, "Abrir la sección de filtraje");
    this.putValue(DefaultAction.SMALL_ICON, ResourceUtils
      .getImage("com/famfamfam/silk/application_side_contract.png"));
  }

  @Override
  protected boolean checkEnabled() {
    return (owner).getSession().isActive();
  }

  protected void doAction(ActionEvent e) {
    // Each press inverts the current selection, so repeated presses alternate between the two
    // states.
    this.splitToggle.setSelected(!this.splitToggle.isSelected());
  }

  @Override
  public void update(Observable arg0, Object arg1) {
    this.setEnabled(this.checkEnabled());
  }

}
