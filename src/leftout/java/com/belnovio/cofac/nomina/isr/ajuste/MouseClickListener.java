/*
 * Calls the owner's onClick for every mouse click on the component it is attached to, ignoring the
 * event details.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class MouseClickListener extends MouseAdapter {

  final NominaFormOwner owner;

  MouseClickListener(final NominaFormOwner owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void mouseClicked(MouseEvent e) {
    owner.onClick();
  }
  
}
