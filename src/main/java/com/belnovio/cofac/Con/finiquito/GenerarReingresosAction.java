/*
 * Action on the batch panel that exports the reingresos (08) format by calling exportAltas. It
 * needs only an active session, no table selection, and checks that again whenever the panel
 * notifies its observers.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class GenerarReingresosAction extends DefaultAction implements Observer {
    final DispMagBatchPanel parent;

    GenerarReingresosAction(DispMagBatchPanel controller) {
        this.parent = controller;
        super();
    }

    @Override
    public void init() {
        setEnabled(checkEnabled());

        parent.registerObserver(this);

        putValue(Action.NAME, "Generar Reingresos (08)");
        putValue(Action.SHORT_DESCRIPTION, "Generar formato de reingresos (08)");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_add.png"));
    }

    /**
     * Makes no check of its own before calling exportAltas; the session rule in checkEnabled
     * decides whether the button can fire.
     */
    protected void doAction(ActionEvent e) {
        parent.exportAltas();
    }

    protected boolean checkEnabled() {
        return parent.getSession().isActive();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
