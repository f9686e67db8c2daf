/*
 * "Detalles" action for one retención code that opens the owner's retenciones table for that code.
 * It is enabled only while the annual tax panel's license holder is licensed. That is checked
 * first in init and then on each Observer update.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Action to show details for a retenciones line.
 *
 */
final class DetallesRetencionesAction extends DefaultAction implements Observer {

    final AnnualTaxPanel owner;
    String retencionCode;

    DetallesRetencionesAction(AnnualTaxPanel owner, String retencionCode) {
        this.owner = owner;
        this.retencionCode = retencionCode;
    }

    public void init() {
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(Action.NAME, "Detalles");
        putValue(Action.SHORT_DESCRIPTION, "Ver detalles de las retenciones");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table.png"));
    }

    protected void doAction(ActionEvent e) {
        // Each instance is fixed to the retencionCode given at construction, so showing another
        // code needs another instance.
        owner.showRetencionesTable(retencionCode);
    }

    @Override
    protected boolean checkEnabled() {
        return(owner.getLicenseHolder().isLicensed());
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
