/*
 * A toolbar action that flips a split-pane toggle model between its two components, showing or
 * hiding the filter options beside the table. PageableTablePanel creates it only in paginated
 * mode, when its main component is a split pane.
 */
package com.belnovio.cofac.Con.actions;

import com.belnovio.cofac.Con.base.SplitPaneToggleModel;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.JSplitPane;

public final class FilterToggleAction extends DefaultAction {

  SplitPaneToggleModel splitToggle;
  final PageableTablePanel owner;

  public FilterToggleAction(
    PageableTablePanel owner,
    JSplitPane splitPane,
    JComponent componentOne,
    JComponent componentTwo
  ) {
    this.owner = owner;
    super();

    // The toggle model is built after super() returns; init() never touches it, and only doAction
    // depends on it.
    this.splitToggle = new SplitPaneToggleModel(splitPane, componentOne,
      componentTwo);
  }

  protected void init() {
    this.putValue(DefaultAction.NAME, "Filtro");
    this.putValue(DefaultAction.SHORT_DESCRIPTION, "Abrir la sección de filtraje");
    this.putValue(DefaultAction.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_side_contract.png"));
  }

  protected void doAction(ActionEvent e) {
    this.splitToggle.setSelected(!this.splitToggle.isSelected());
  }
}
