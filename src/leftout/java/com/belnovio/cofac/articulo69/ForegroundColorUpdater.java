/*
 * Runnable that captures a label and a color when built and, each time it runs, sets that label's
 * foreground to the color.
 */
package com.belnovio.cofac.articulo69;

import java.awt.Color;

import javax.swing.JLabel;

class ForegroundColorUpdater implements Runnable {
    final JLabel label;

    final Color color;

    final CfdiMassExport owner;

    ForegroundColorUpdater(CfdiMassExport cfdimassexport, JLabel jlabel, Color color1) {
        super();
        owner = cfdimassexport;
        label = jlabel;
        color = color1;
    }

    @Override
    public void run() {
        label.setForeground(color);
    }
}
