/*
 * Starts the collection forecast report on a CustomerAgingPanel by passing the triggering event to
 * the panel's generateReport. During superclass construction, init() takes the enabled state from
 * the panel's access control and registers the action as an observer of the panel. Each
 * notification from the panel then reruns checkEnabled() through update().
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Genera el reporte de pronóstico de cobranza
 **/
final class GenerateForecastAction extends DefaultAction implements Observer {

    final CustomerAgingPanel controller;

    GenerateForecastAction(CustomerAgingPanel bloqueoMesesPanel) {
        // the superclass constructor calls init(), which needs the controller
        this.controller = bloqueoMesesPanel;
        super();
    }

    public void init() {
        setEnabled(checkEnabled());
        controller.registerObserver(this);
        putValue(Action.NAME, "Generar");
        putValue(Action.SHORT_DESCRIPTION, "Generar reporte de pron\u00f3stico de cobranza");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/asterisk_orange.png"));
    }

    /**
     * {@inheritDoc}
     */
    protected void doAction(ActionEvent e) {
        controller.generateReport(e);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean checkEnabled() {
        // Enablement depends only on the access check, with no table selection involved.
        return controller.getAccessControl().isAllowed();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
