/*
 * ActionListener that forwards every action event it receives to its dialog's refreshDays().
 */
package com.belnovio.cofac.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ClickDelegateListener implements ActionListener{
  final DownloadTypeDialog2 owner;

  ClickDelegateListener(DownloadTypeDialog2 owner){
    this.owner = owner;
  }
  
  @Override
  public void actionPerformed(ActionEvent e) {
    owner.refreshDays();
  }

}
