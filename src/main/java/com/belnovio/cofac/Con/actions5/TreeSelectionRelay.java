/*
 * Tree selection listener that passes each selection event unchanged to
 * AccountCatalogPanel.onTreeSelectionChanged, so the handling stays in the panel.
 */
package com.belnovio.cofac.Con.actions5;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

class TreeSelectionRelay
  implements TreeSelectionListener
{
  final AccountCatalogPanel owner;
  
  TreeSelectionRelay(AccountCatalogPanel panel)
  {
    this.owner = panel;
  }
  
  @Override
  public void valueChanged(TreeSelectionEvent evt)
  {
    this.owner.onTreeSelectionChanged(evt);
  }
}
