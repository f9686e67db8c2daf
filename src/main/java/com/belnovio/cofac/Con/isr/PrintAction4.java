/*
 * Opens the print window for the annual calculation on an AnnualTaxPanel. init sets the label,
 * tooltip and printer icon and the starting enabled state, then registers the action with the
 * panel. Each later panel notification re-reads the controller's readiness, so the action is
 * enabled only while the controller is ready.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class PrintAction4 extends DefaultAction implements Observer {
    final AnnualTaxPanel panel;

    PrintAction4(AnnualTaxPanel panel) {
        this.panel = panel;
    }

    public void init() {
        this.setEnabled(checkEnabled());
        this.panel.registerObserver(this);
        this.putValue(Action.NAME, "Imprimir");
        this.putValue(Action.SHORT_DESCRIPTION, "Imprimir el cálculo anual");
        this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/printer.png"));
    }

    protected void doAction(ActionEvent e) {
        this.panel.openCalculoWindow();
    }

    @Override
    protected boolean checkEnabled() {
        return this.panel.getController().isReady();
    }

    @Override
    public void update(Observable o, Object arg) {
        this.setEnabled(this.checkEnabled());
    }
}
