/*
 * Swing action that calls the owning panel's reset method on every action event and sets no name,
 * icon or enabling rule of its own.
 */
package com.belnovio.cofac.Con.finiquito;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ResetAction2 extends AbstractAction {
    final DeduccionConsultaPanel owner;

    ResetAction2(final DeduccionConsultaPanel deduccionConsultaPanel) {
	owner = deduccionConsultaPanel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
	this.owner.reset();
    }
}
