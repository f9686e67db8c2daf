/*
 * Mouse listener that, on any click, asks its SatImportPanel owner to show its collected errors.
 */
package com.belnovio.cofac.articulo69;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class CancelClickListener extends MouseAdapter {
   final SatImportPanel owner;

   CancelClickListener(SatImportPanel owner) {
      super();
      this.owner = owner;
   }

   @Override
   public void mouseClicked(MouseEvent event) {
      this.owner.showErrors();
   }
}
