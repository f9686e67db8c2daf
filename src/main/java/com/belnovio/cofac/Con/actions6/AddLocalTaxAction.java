/*
 * Action that only asks its ImpuestosFoliosPanel to add a retained IVA entry through
 * addIvaRetenido. It does not override checkEnabled and sets no icon.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class AddLocalTaxAction extends DefaultAction {

    //~ Instance fields --------------------------------------------------------

    final ImpuestosFoliosPanel owner;

    //~ Constructors -----------------------------------------------------------

    AddLocalTaxAction(ImpuestosFoliosPanel owner) {
        this.owner = owner;
    }

    //~ Methods ----------------------------------------------------------------

    @Override
    public void init() {
        // The name and the tooltip use the same text.
        putValue(Action.NAME, "Agregar IVA Retenido por Tasa");
        putValue(Action.SHORT_DESCRIPTION,
                "Agregar IVA Retenido por Tasa");
    }

    @Override
    protected void doAction(ActionEvent e) {
        owner.addIvaRetenido();
    }
}
