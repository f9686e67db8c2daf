package com.belnovio.cofac.Con.actions2;

import javax.swing.JLabel;

/**
 * Two status labels for the mass export panel. Both show the placeholder "P/A" until they are
 * updated.
 */
final class StatusLabelPair {
   /**
    * Referencia a la primera etiqueta.
    */
   JLabel labelOne;

   /**
    * Referencia a la segunda etiqueta.
    */
   JLabel labelTwo;

   /**
    * Panel que contiene este grupo de etiquetas.
    */
   final MassExportPanel owner;

   /**
    * Constructor.
    */
   StatusLabelPair(MassExportPanel owner) {
      this.owner = owner;
      labelOne = new JLabel("P/A");
      labelTwo = new JLabel("P/A");
   }
}
