/*
 * Action that lets an IngresoEditorPanel add related CFDI entries, with the "Agregar" label, a
 * tooltip and a transmit-add icon; triggering it calls agregarRelacionados on the panel. The class
 * is final and its constructor protected, so only code in this package can create it.
 */
package com.belnovio.cofac.cartaporte.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public final class AddRelatedCfdiAction extends DefaultAction {
    final IngresoEditorPanel owner;

    protected AddRelatedCfdiAction(IngresoEditorPanel owner) {
        this.owner = owner;
    }

    public void init() {
        putValue(Action.NAME, "Agregar");
        putValue(Action.SHORT_DESCRIPTION, "Agregar CFDI relacionado");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/transmit_add.png"));
    }

    protected void doAction(ActionEvent e) {
        owner.agregarRelacionados();
    }
}
