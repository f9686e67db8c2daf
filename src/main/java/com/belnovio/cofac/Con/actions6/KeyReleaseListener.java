/*
 * Key listener that casts its event's source to JTextField and hands it to
 * ExportFormatPanel.updatePreview after every key release. It must only be attached to text
 * fields, or the cast throws.
 */
package com.belnovio.cofac.Con.actions6;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;

/**
 * Refreshes the example of the format field that was typed in, on every key release.
 */
class KeyReleaseListener extends KeyAdapter {
    KeyReleaseListener(ExportFormatPanel owner) {
        this.owner = owner;
    }

    @Override
    public void keyReleased(KeyEvent e) {
        owner.updatePreview((JTextField) e.getSource());
    }

    final ExportFormatPanel owner;
}
