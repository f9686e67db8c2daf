/*
 * Routes every action event to ContactForm.handleAction, so one method on the form handles each
 * source this listener is attached to.
 */
package com.belnovio.cofac.ui.editor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ActionHandlerListener implements ActionListener {
  final ContactForm editor;
  ActionHandlerListener( ContactForm editor ) {
    this.editor = editor;
  }
  public void actionPerformed( ActionEvent e ) {
    editor.handleAction( e );
  }
}
