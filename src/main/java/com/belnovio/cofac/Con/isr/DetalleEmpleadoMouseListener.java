/*
 * Each mouseClicked event on a component this listener is attached to asks the row's panel field
 * to toggle exclusion for that same row. A double-click delivers two such events and so toggles
 * twice.
 */
package com.belnovio.cofac.Con.isr;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Toggle the empleado exclusión when clicked.
 *
 */
class DetalleEmpleadoMouseListener extends MouseAdapter {

    final EmpleadoIsnRow panel;
    final IsnCalculationPanel owner;

    DetalleEmpleadoMouseListener(EmpleadoIsnRow panel, IsnCalculationPanel owner) {
        this.panel = panel;
        this.owner = owner;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        panel.panel.toggleExclusion(panel);
    }
}
