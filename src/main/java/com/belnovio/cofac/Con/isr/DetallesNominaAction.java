/*
 * "Detalles" action bound to one nómina concept code; when triggered it asks the annual tax panel
 * to show deducible detail for that code. It follows the init, doAction and checkEnabled pattern.
 * It enables itself only while the owner is licensed and re-checks that on every Observer update.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Action to show details for a nómina concept line.
 *
 */
final class DetallesNominaAction extends DefaultAction implements Observer {

    final AnnualTaxPanel owner;
    String conceptoCode;

    DetallesNominaAction(AnnualTaxPanel owner, String conceptoCode) {
        this.owner = owner;
        this.conceptoCode = conceptoCode;
    }

    public void init() {
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(Action.NAME, "Detalles");
        putValue(Action.SHORT_DESCRIPTION, "Ver detalles del concepto de nómina");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table.png"));
    }

    protected void doAction(ActionEvent e) {
        // The true flag is always passed here, while the pago and retenciones variants call
        // different owner methods.
        owner.showDeducibleDetail(conceptoCode, true);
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
