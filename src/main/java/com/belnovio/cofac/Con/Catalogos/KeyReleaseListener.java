/*
 * Calls recalcularSalarioBase on the owning AltaNominaSustitucionDialog after every key release,
 * so the base salary is recomputed while the user types.
 */
package com.belnovio.cofac.Con.Catalogos;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class KeyReleaseListener extends KeyAdapter {
    KeyReleaseListener(AltaNominaSustitucionDialog owner) {
        this.owner = owner;
    }

    @Override
    public void keyReleased(KeyEvent e) {
        owner.recalcularSalarioBase();
    }

    final AltaNominaSustitucionDialog owner;
}
