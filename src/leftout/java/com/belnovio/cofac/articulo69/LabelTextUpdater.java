/*
 * Holds a label and a text captured at construction and, when run, applies that text to the label.
 */
package com.belnovio.cofac.articulo69;

import javax.swing.JLabel;

class LabelTextUpdater implements Runnable {
    final JLabel label;
    final String text;
    final SatImportPanel owner;

    LabelTextUpdater(SatImportPanel owner, JLabel label, String text) {
        this.owner = owner;
        this.label = label;
        this.text = text;
    }

    @Override
    public void run() {

        label.setText(text);
    }
}
