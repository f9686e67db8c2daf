/*
 * A Swing action that opens the print detail of one period row on the referenced direct-lease tax
 * panel. It observes the panel and re-evaluates its enabled state on every notification, so it is
 * enabled only while the panel's status reports ready.
 */
package com.belnovio.cofac.ieps.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class PrintAction2 extends DefaultAction implements Observer {
    PrintAction2(DirectLeaseTaxPanel reference, PeriodRow periodRow) {
        // set before super() so it is available if the superclass constructor calls init()
        this.reference = reference;
        super();
        // periodRow is assigned after super(), so it is still null if the superclass constructor
        // runs init(); init() does not read it, and only doAction does.
        this.periodRow = periodRow;
    }

    @Override
    public void init() {
        setEnabled(checkEnabled());
        reference.addObserver(this);
        
        putValue(Action.NAME, "Imprimir");
        putValue(Action.SHORT_DESCRIPTION, "Imprimir el cálculo para el periodo");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/printer.png"));
    }

    @Override
    protected void doAction(ActionEvent e) {
        reference.openDetail(periodRow);
    }

    @Override
    protected boolean checkEnabled() {
        return (reference.getStatus().isReady());
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
    
    final DirectLeaseTaxPanel reference;
    PeriodRow periodRow;
}
