/*
 * Calls showErrors on the owning bulk import panel on any click, whatever the click count.
 */
package com.belnovio.cofac.Con.actions2;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ClickListener extends MouseAdapter {

   final SatBulkImportPanel owner;

   ClickListener(SatBulkImportPanel owner) {
      this.owner = owner;
   }

   @Override
   public void mouseClicked(MouseEvent event) {
      owner.showErrors();
   }
}
