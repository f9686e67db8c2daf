/*
 * Passes every action event to the owning PercepcionConsultaPanel's reset. The event is ignored,
 * so any trigger bound to this action runs the same reset.
 */
package com.belnovio.cofac.Con.finiquito;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Bound to Enter in the serie and folio fields; filters the list again.
 */
class ResetOnEnterAction extends AbstractAction {
  final PercepcionConsultaPanel owner;

  ResetOnEnterAction(PercepcionConsultaPanel owner) {
    this.owner = owner;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    owner.reset();
  }
}
