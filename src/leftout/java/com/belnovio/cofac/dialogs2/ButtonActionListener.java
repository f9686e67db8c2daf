/*
 * Forwards each action event, whatever its source, to the owning DownloadTypeDialog's
 * updateTimeFieldsEnabled; the event itself is not read.
 */
package com.belnovio.cofac.dialogs2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ButtonActionListener implements ActionListener {

  final DownloadTypeDialog owner;

  ButtonActionListener(DownloadTypeDialog owner) {
    this.owner = owner;
  }

  @Override
  public void actionPerformed(ActionEvent event) {
    owner.updateTimeFieldsEnabled();
  }
}
