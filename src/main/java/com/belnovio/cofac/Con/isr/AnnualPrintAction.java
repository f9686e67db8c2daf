/*
 * Lets a ResicoPfAnnualPanel run its saveCalculo from a button labelled Imprimir. The action
 * registers as an observer of the panel in init and refreshes its enabled state on each
 * notification. It is therefore usable only while the panel's calculation model reports isReady.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

/**
 * Prints the annual calculation of ResicoPfAnnualPanel with the values shown.
 */
final class AnnualPrintAction extends DefaultAction implements Observer {

    final ResicoPfAnnualPanel owner;

    AnnualPrintAction(ResicoPfAnnualPanel owner) {
        this.owner = owner;
    }

    public void init() {
        this.setEnabled(checkEnabled());
        this.owner.registerObserver(this);
        this.putValue(NAME, "Imprimir");
        this.putValue(SHORT_DESCRIPTION, "Imprimir el cálculo anual");
        this.putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/printer.png"));
    }

    @Override
    protected boolean checkEnabled() {
        return this.owner.getCalculoModel().isReady();
    }

    protected void doAction(ActionEvent evt) {
        owner.saveCalculo();
    }

    @Override
    public void update(Observable obs, Object o) {
        // Runs for every notification from the owner, whatever its argument.
        this.setEnabled(checkEnabled());
    }
}
