/*
 * Key listener for AsimiladoDialog that regenerates the CURP on key release, but only when the
 * released key code passes Character.isAlphabetic.
 */
package com.belnovio.cofac.Con.Catalogos;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class AlphabeticKeyAdapter extends KeyAdapter {
    final AsimiladoDialog owner;

    AlphabeticKeyAdapter(final AsimiladoDialog owner) {
        this.owner = owner;
    }

    @Override
    public void keyReleased(final KeyEvent e) {
        if (Character.isAlphabetic(e.getKeyCode())) {
            owner.generarCurp();
        }
    }
}
