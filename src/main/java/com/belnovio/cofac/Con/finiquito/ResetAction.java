/*
 * Swing action that resets the percepciones query panel whenever it fires, with no enabled-state
 * logic of its own.
 */
package com.belnovio.cofac.Con.finiquito;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ResetAction extends AbstractAction {
    final PercepcionConsultaPanel owner;

    ResetAction(PercepcionConsultaPanel owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.reset();
    }
}
