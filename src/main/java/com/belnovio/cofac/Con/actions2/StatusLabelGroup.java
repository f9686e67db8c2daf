package com.belnovio.cofac.Con.actions2;

import javax.swing.JLabel;

/**
 * Seven status labels for the bulk import panel. Each starts with the placeholder "P/A". The
 * fields are not final, so a label can be replaced after construction.
 */
final class StatusLabelGroup {
   /**
    * Referencia a la primera etiqueta.
    */
   JLabel statusLabel1;

   /**
    * Referencia a la segunda etiqueta.
    */
   JLabel statusLabel2;

   /**
    * Referencia a la tercera etiqueta.
    */
   JLabel statusLabel3;

   /**
    * Referencia a la cuarta etiqueta.
    */
   JLabel statusLabel4;

   /**
    * Referencia a la quinta etiqueta.
    */
   JLabel statusLabel5;

   /**
    * Referencia a la sexta etiqueta.
    */
   JLabel statusLabel6;

   /**
    * Referencia a la séptima etiqueta.
    */
   JLabel statusLabel7;

   /**
    * Panel que contiene este grupo de etiquetas.
    */
   final SatBulkImportPanel owner;

   /**
    * Constructor.
    */
   StatusLabelGroup(SatBulkImportPanel owner) {
      this.owner = owner;
      statusLabel1 = new JLabel("P/A");
      statusLabel2 = new JLabel("P/A");
      statusLabel3 = new JLabel("P/A");
      statusLabel4 = new JLabel("P/A");
      statusLabel5 = new JLabel("P/A");
      statusLabel6 = new JLabel("P/A");
      statusLabel7 = new JLabel("P/A");
   }
}
