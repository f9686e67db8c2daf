/*
 * Action labelled Asignar Observaciones that forwards to PaymentsPanel.saveObservations; it sets
 * no enabled rule of its own.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

/**
 * Accion para guardar las observaciones
 */
final class SaveObservationsAction extends DefaultAction {

    /**
     * owner del dialogo
     */
    final PaymentsPanel owner;

    /**
     * constructor
     *
     * @param owner PaymentsPanel
     */
    SaveObservationsAction(PaymentsPanel owner) {
        super();
        this.owner = owner;
    }

    /**
     * @see com.belnovio.common.swing.action.DefaultAction#init()
     */
    @Override
    public void init() {
        putValue(NAME, "Asignar Observaciones");
        putValue(SHORT_DESCRIPTION, "Guardar observaciones");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/comment.png"));
    }

    /**
     * @see com.belnovio.common.swing.action.DefaultAction#doAction(java.awt.event.ActionEvent)
     */
    @Override
    protected void doAction(final ActionEvent e) {
        // All saving work is done by the owning panel; this action only carries the label, tooltip
        // and icon.
        owner.saveObservations();
    }
}
