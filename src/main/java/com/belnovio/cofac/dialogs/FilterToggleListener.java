/*
 * Ignores the event itself and asks the DownloadTypeDialog to update its time field states on
 * every action.
 */
package com.belnovio.cofac.dialogs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FilterToggleListener implements ActionListener {
  final DownloadTypeDialog dialog;

  FilterToggleListener(DownloadTypeDialog dialogo) {
    this.dialog = dialogo;
  }

  @Override
  public void actionPerformed(ActionEvent actionevent) {
    dialog.updateTimeFieldStates();
  }
}
