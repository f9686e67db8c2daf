/*
 * Item listener that calls its dialog's syncEndDayItems only on SELECTED events, ignoring
 * deselection events.
 */
package com.belnovio.cofac.dialogs;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ItemSelectionListener implements ItemListener{
  final DownloadTypeDialog4 owner;

  ItemSelectionListener(DownloadTypeDialog4 owner){
    this.owner = owner;
  }
  
  @Override
  public void itemStateChanged(ItemEvent e) {
    if(e.getStateChange() == ItemEvent.SELECTED){
      owner.syncEndDayItems();
    }
  }

}
