package com.belnovio.cofac.Con.actions2;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ComboSelectionListener implements ItemListener {

    ComboSelectionListener(SatBulkImportPanel satBulkImportPanel) {
          owner = satBulkImportPanel;
      }
        @Override
    public void itemStateChanged(ItemEvent event) {
            // Deselection events are ignored, so end months are rebuilt
            // once per change.
            if (event.getStateChange() == ItemEvent.SELECTED) {
                  owner.populateEndMonths();
              }
          }
         final SatBulkImportPanel owner;
}
