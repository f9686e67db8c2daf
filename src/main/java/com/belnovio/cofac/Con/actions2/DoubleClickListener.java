package com.belnovio.cofac.Con.actions2;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Opens the element editor on the owner. Only a click count of exactly 2 does this; single and
 * triple clicks are ignored.
 */
class DoubleClickListener extends MouseAdapter {
   /**
    * Almacena una referencia al panel al que pertenece el detector de eventos.
    */
   final AddendaPanel owner;

   /**
    * Constructor.
    *
    * @param owner panel al que pertenece el detector de eventos.
    */
   DoubleClickListener(AddendaPanel owner) {
      this.owner = owner;
   }

   @Override
   public void mouseClicked(MouseEvent event) {
      if (event.getClickCount() == 2) {
         owner.editElement();
      }
   }
}
