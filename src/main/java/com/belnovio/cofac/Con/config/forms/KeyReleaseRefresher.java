/*
 * Key listener that calls updateUniqueName on its owning TaxEditDialog after every key release, so
 * the name follows what has been typed.
 */
package com.belnovio.cofac.Con.config.forms;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class KeyReleaseRefresher extends KeyAdapter {
    final TaxEditDialog owner;

    KeyReleaseRefresher(TaxEditDialog owner) {
        this.owner = owner;
    }

    @Override
    public void keyReleased(KeyEvent keyevent) {   // Cuando se levante una tecla actualizamos
        this.owner.updateUniqueName();
    }
}
