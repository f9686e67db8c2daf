/*
 * Item listener that passes each item state change, with its PagedPanel owner, to
 * PagedPanel.onItemChanged.
 */
package com.belnovio.cofac.ui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ItemChangeListener implements ItemListener {

  final PagedPanel owner;

  ItemChangeListener(PagedPanel owner) {
    this.owner = owner;
  }

  public void itemStateChanged(ItemEvent evt) {
    PagedPanel.onItemChanged(owner, evt);
  }
}
