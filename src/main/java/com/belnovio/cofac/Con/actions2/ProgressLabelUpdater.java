/*
 * When run, writes the stored text into the stored label, letting progress text be packaged now
 * and shown whenever the runnable executes.
 */
package com.belnovio.cofac.Con.actions2;

import javax.swing.JLabel;

class ProgressLabelUpdater implements Runnable {

    ProgressLabelUpdater(MassExportPanel massExportPanel, JLabel jlabel, String s) {
        owner = massExportPanel;
        label = jlabel;
        text = s;
    }

 @Override
    public void run() {
        label.setText(text);
    }

    final MassExportPanel owner;
    final JLabel label;
    final String text;
}
