package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

/**
 * Forwards any action event to owner.moveSelectionDown(true); the empty init sets no name or icon.
 */
final class EnableAction extends DefaultAction {
  final ExchangeReturnDialog owner;

  EnableAction(ExchangeReturnDialog owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void init() {
  }

  @Override
  protected void doAction(ActionEvent e) {
    this.owner.moveSelectionDown(true);
  }
}
