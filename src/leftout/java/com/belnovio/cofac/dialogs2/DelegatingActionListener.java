/*
 * Forwards every action event to the DownloadTypeDialog's handleAction and ignores the event's
 * details, so several sources can share one handler method.
 */
package com.belnovio.cofac.dialogs2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DelegatingActionListener implements ActionListener {
  final DownloadTypeDialog owner;

  DelegatingActionListener(DownloadTypeDialog owner) {
    this.owner = owner;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    owner.handleAction();
  }
}
