package com.belnovio.cofac.nomina.isr.ajuste;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Se encarga de habilitar o deshabilitar esta opcion cuando cambia el estado.
 */
class HabilitadorTimbradoListener
        implements ChangeListener {
    final StampAction owner;

    HabilitadorTimbradoListener(StampAction owner) {
        this.owner = owner;
    }

    /**
     * Recomputes the enabled state on every change event, without filtering out repeated events.
     */
    @Override
    public void stateChanged(ChangeEvent cual) {
        owner.setEnabled(owner.checkEnabled());
    }
}
