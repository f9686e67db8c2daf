/*
 * Mouse listener that forwards only click events to AccountCatalogPanel.onMouseClick; presses,
 * releases and motion keep MouseAdapter's empty defaults.
 */
package com.belnovio.cofac.Con.actions5;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class MouseClickRelay
  extends MouseAdapter
{
  final AccountCatalogPanel owner;
  
  MouseClickRelay(AccountCatalogPanel owner)
  {
    this.owner = owner;
  }
  
  @Override
  public void mouseClicked(MouseEvent evt)
  {
    this.owner.onMouseClick(evt);
  }
}
