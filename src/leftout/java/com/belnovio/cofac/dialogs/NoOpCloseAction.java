/*
 * A close action for a CloseableWindow that keeps its own reference to the window and, after the
 * base setup, sets its display name.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.cofac.Con.base.CloseAction;

public class NoOpCloseAction extends CloseAction {
  final CloseableWindow owner;
  
  protected NoOpCloseAction(CloseableWindow cerrable) {
    super(cerrable);
    owner = cerrable;
  }

  @Override
  protected void init() {
    super.init();
    putValue("Name", "Cerrar (No hacer nada)");
  }
}
