/*
 * Keeps an AsignarMontoAction's enabled state in step with a table selection, re-checking it once
 * each selection change settles rather than on every intermediate event.
 */
package com.belnovio.cofac.cOn.auX.con.returns;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class AccionHabilitadaListener implements ListSelectionListener {

    final AsignarMontoAction accion;

    @Override
    public void valueChanged(ListSelectionEvent evt) {
        if (!evt.getValueIsAdjusting()) {
            accion.setEnabled(accion.checkEnabled());
        }
    }

    AccionHabilitadaListener(AsignarMontoAction action) {
        accion = action;
    }
}
