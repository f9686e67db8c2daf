/*
 * Licensed Swing action that asks the price-list panel to add an item. initialize sets the label,
 * tooltip and icon, and re-evaluates the enabled state whenever the panel's price-list selector
 * fires an "elemento" change. Enabling needs session permission and a selected list.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.common.util.ResourceUtils;
import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class AddPriceListItemAction extends LicensedAction {
  public AddPriceListItemAction(PriceListProductPanel panel) {
    this.editor = panel;
    super(panel.getUpdateBase().getLicense());
  }

  @Override
  protected void initialize() {
    setEnabled(isEnabledAfterAction());
    putValue(Action.NAME,
             "Agregar");
    putValue(Action.SHORT_DESCRIPTION,
             "Agregar un producto a la lista de precios");
    putValue(Action.SMALL_ICON,
             ResourceUtils.getImage("com/famfamfam/silk/note_add.png"));
    // This listener keeps the enabled state in sync after construction; without it the button
    // would stay as it was computed once in initialize.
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
    editor.addPriceListItem();
  }

  final PriceListProductPanel editor;
}
