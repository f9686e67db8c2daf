/*
 * Licensed action that asks the price-list panel to modify the selected list. Enabling needs
 * session permission and a non-null value in priceListSelector. It is re-evaluated at initialize
 * and on each "elemento" property change of that selector.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.common.util.ResourceUtils;
import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class ModifyPriceListAction extends LicensedAction {
  public ModifyPriceListAction(PriceListProductPanel panel) {
    this.editor = panel;
    super(panel.getUpdateBase().getLicense());
  }

  @Override
  protected void initialize() {
    setEnabled(isEnabledAfterAction());
    putValue(Action.NAME,
             "Modificar");
    putValue(Action.SHORT_DESCRIPTION,
             "Modificar lista de precio");
    putValue(Action.SMALL_ICON,
             ResourceUtils.getImage("com/famfamfam/silk/table_edit.png"));
    // A lambda stands in for a named enabler class here, and it calls the same
    // isEnabledAfterAction as the initial check.
    editor.priceListSelector.addPropertyChangeListener("elemento",
                                                       event -> setEnabled(
                                                           isEnabledAfterAction()));
  }

  @Override
  protected boolean isEnabledAfterAction() {
    return editor.getSession().hasPermission() &&
        editor.priceListSelector.getValue() != null;
  }

  @Override
  protected void perform(ActionEvent e) {
    editor.modifyPriceList();
  }
  final PriceListProductPanel editor;
}
