/*
 * Opens the payroll detail for one named concept on an AnnualTaxPanel. init sets the label,
 * tooltip and icon and registers the action with the panel, and after that each panel notification
 * re-checks the controller's readiness. ConceptoDetailAction extends this class and reuses all of
 * it, replacing only doAction.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

class ConceptoDetailsAction extends DefaultAction implements Observer {
    final AnnualTaxPanel panel;
    /**
     * Package-visible so ConceptoDetailAction can read it in its own doAction.
     */
    String conceptName;

    ConceptoDetailsAction(AnnualTaxPanel panel, String conceptName) {
        this.panel = panel;
        this.conceptName = conceptName;
    }

    public void init() {
        this.setEnabled(checkEnabled());
        this.panel.registerObserver(this);
        this.putValue(Action.NAME, "Detalles");
        this.putValue(Action.SHORT_DESCRIPTION, "Ver detalles del concepto de nómina");
        this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table.png"));
    }

    protected void doAction(ActionEvent e) {
        this.panel.showSueldosDetail(this.conceptName);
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
