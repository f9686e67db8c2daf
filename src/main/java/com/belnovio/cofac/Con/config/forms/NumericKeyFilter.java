/*
 * Key listener that consumes typed-key events, so the component it is attached to never inserts
 * the characters it rejects.
 */
package com.belnovio.cofac.Con.config.forms;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class NumericKeyFilter extends KeyAdapter {
    final FormatMaskDialog owner;

    NumericKeyFilter(FormatMaskDialog owner) {
        super();
        this.owner = owner;
    }

    /**
     * keyTyped carries the actual character, and consuming it here stops the component from
     * inserting that character.
     */
    @Override
    public void keyTyped(KeyEvent e) {
        // Solo se dejan pasar '0' y '-'
        if (e.getKeyChar() != '0' && e.getKeyChar() != '-')
            e.consume();
    }
}
