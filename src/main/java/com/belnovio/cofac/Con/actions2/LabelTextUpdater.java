/*
 * Runnable that, when executed, sets the stored label's text to the stored string, so a label
 * change can be queued and applied later.
 */
package com.belnovio.cofac.Con.actions2;

import javax.swing.JLabel;

class LabelTextUpdater implements Runnable {

    LabelTextUpdater(SatBulkImportPanel satBulkImportPanel, JLabel jlabel, String s) {
         owner = satBulkImportPanel;
         label = jlabel;
         text = s;
     }
        @Override
    public void run() {
            label.setText(text);
        }
         final SatBulkImportPanel owner;
         final JLabel label;
         final String text;
}
