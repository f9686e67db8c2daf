/*
 * Per-concept "Detalles" action for pago lines. It keeps the concept's code and display name and,
 * when triggered, asks the annual tax panel to show pago detail for them. Enablement depends only
 * on the owner's license: it is set in init and refreshed on each Observer update.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Action to show details for a pago concept line.
 *
 */
final class DetallesPagoAction extends DefaultAction implements Observer {

    final AnnualTaxPanel owner;
    String conceptoCode;
    String conceptoName;

    DetallesPagoAction(AnnualTaxPanel owner, String conceptoCode, String conceptoName) {
        this.owner = owner;
        this.conceptoCode = conceptoCode;
        this.conceptoName = conceptoName;
    }

    public void init() {
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(Action.NAME, "Detalles");
        putValue(Action.SHORT_DESCRIPTION, "Ver detalles del concepto de pago");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table.png"));
    }

    protected void doAction(ActionEvent e) {
        // Both the code and the name captured at construction are passed through unchanged.
        owner.showPagosDetail(conceptoCode, conceptoName);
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
