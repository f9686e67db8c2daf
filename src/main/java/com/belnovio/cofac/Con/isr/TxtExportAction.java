/*
 * Opens the retenciones dialog for one concept on an AnnualTaxPanel; the tooltip describes this as
 * a text export for the annual return. init sets the label, tooltip and icon and the starting
 * enabled state, then registers the action with the panel. Each panel notification after that
 * re-checks the controller's readiness.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class TxtExportAction extends DefaultAction implements Observer {
    final AnnualTaxPanel panel;
    /**
     * The concept is passed unchanged to showRetencionesDialog each time the action fires.
     */
    String concept;

    TxtExportAction(AnnualTaxPanel panel, String concept) {
        this.panel = panel;
        this.concept = concept;
    }

    public void init() {
        this.setEnabled(checkEnabled());
        this.panel.registerObserver(this);
        this.putValue(Action.NAME, "A Texto");
        this.putValue(Action.SHORT_DESCRIPTION, "Exportar a txt para la importación en la declaración anual");
        this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/text_align_left.png"));
    }

    protected void doAction(ActionEvent e) {
        this.panel.showRetencionesDialog(this.concept);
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
