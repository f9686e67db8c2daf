/*
 * Runnable that sets the given label's foreground colour when run, carrying a MassExportPanel
 * reference along with the label and colour it applies.
 */
package com.belnovio.cofac.Con.actions2;

import java.awt.Color;

import javax.swing.JLabel;

class ProgressLabelColorTask implements Runnable {
    final JLabel label;
    final Color color;
    final MassExportPanel owner;

    ProgressLabelColorTask(MassExportPanel panel, JLabel label, Color color) {
        owner = panel;

        this.label = label;
        this.color = color;
    }

    @Override
    public void run() {
        label.setForeground(color);
    }
}
