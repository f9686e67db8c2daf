/*
 * Mouse listener that makes any click, whatever the button or click count, show the owning
 * ExchangeReturnDialog's returns.
 */
package com.belnovio.cofac.ventas.dialogs;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ClickHandler extends MouseAdapter {
  final ExchangeReturnDialog owner;
  ClickHandler(ExchangeReturnDialog m){
    owner=m;
  }
  @Override
  public void mouseClicked(MouseEvent evt) {
    owner.showReturns();
  }
}
