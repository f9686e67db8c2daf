package com.belnovio.cofac.Con.actions4;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Reenvía el evento al panel de cierre de ejercicio.
 */
class ForwardingActionListener2 implements ActionListener {
  final CierreEjercicioPanel owner;

  /**
   * The owner is fixed at construction and used on every event.
   */
  ForwardingActionListener2(CierreEjercicioPanel owner) {
    this.owner = owner;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    owner.reloadEjercicios();
  }
}
