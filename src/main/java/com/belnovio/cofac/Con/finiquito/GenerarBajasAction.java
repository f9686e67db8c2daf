/*
 * Action on the batch panel that exports the bajas (02) format through exportBajas. It depends
 * only on an active session, not on any row selection, and checks that state again whenever the
 * panel notifies its observers.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class GenerarBajasAction extends DefaultAction implements Observer {
    final DispMagBatchPanel parent;

    GenerarBajasAction(DispMagBatchPanel controller) {
        this.parent = controller;
        super();
    }

    @Override
    public void init() {
        // The initial state is set before registration, so the button is right from the start.
        setEnabled(checkEnabled());

        parent.registerObserver(this);

        putValue(Action.NAME, "Generar Bajas (02)");
        putValue(Action.SHORT_DESCRIPTION, "Generar formato de bajas (02)");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_delete.png"));
    }

    @Override
    protected void doAction(ActionEvent e) {
        parent.exportBajas();
    }

    protected boolean checkEnabled() {
        return parent.getSession().isActive();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
