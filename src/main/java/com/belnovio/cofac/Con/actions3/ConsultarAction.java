/*
 * Licensed action that asks the received-CFDI panel to list the CFDIs whose cancellation or
 * rejection is pending confirmation. It is enabled only while the panel's session is ready, and it
 * re-checks that state on each observer notification from the panel.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

public final class ConsultarAction extends LicensedAction implements Observer {

    ConsultarAction(ComprobantesRecibidosPanel owner) {
        super(owner.getContext().getLicense());
        this.owner = owner;
    }
    final ComprobantesRecibidosPanel owner;

    @Override
    public void initialize() {
        // Enabled state is set before the action registers as an observer, so it is correct even
        // before the first notification arrives.
        setEnabled(isEnabledAfterAction());
        owner.registerObserver(this);
        putValue(Action.NAME, "Consultar");

        putValue(Action.SHORT_DESCRIPTION, "Muestra un listado de los CFDI's pendientes por confirmar su cancelación o rechazo");

        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_white_code_red.png"));
    }

    @Override
    protected void perform(ActionEvent ae) {
        owner.consultarCancelaciones();
    }

    @Override
    protected boolean isEnabledAfterAction() {
        return owner.getSession().isReady();
    }

    @Override
    public void update(Observable o, Object arg) {
        // Each notification from the panel re-reads the session's readiness, whatever the
        // notification argument is.
        setEnabled(isEnabledAfterAction());
    }
}
