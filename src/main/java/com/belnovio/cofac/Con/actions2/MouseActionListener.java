package com.belnovio.cofac.Con.actions2;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Opens the company selector of the owning mass export panel on every click, whatever the click
 * count.
 */
class MouseActionListener extends MouseAdapter {
   /**
    * Constructor.
    *
    * @param owner panel al que pertenece el detector de eventos.
    */
   MouseActionListener(MassExportPanel owner) {
      this.owner = owner;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void mouseClicked(MouseEvent event) {
      owner.openCompanySelector();
   }

   /**
    * Almacena una referencia al panel al que pertenece el detector de eventos.
    */
   final MassExportPanel owner;
}
