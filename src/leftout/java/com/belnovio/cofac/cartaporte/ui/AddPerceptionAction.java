/*
 * Action labelled "Agregar" with a tooltip about adding a perception and a table-add icon. The
 * action adds nothing itself: when triggered, it only calls recalcularTotal on the owning
 * IngresoNominaPanel.
 */
package com.belnovio.cofac.cartaporte.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class AddPerceptionAction extends DefaultAction {
    final IngresoNominaPanel owner;

    AddPerceptionAction(IngresoNominaPanel owner) {
        this.owner = owner;
    }

    public void init() {
        putValue(Action.NAME, "Agregar");
        putValue(Action.SHORT_DESCRIPTION, "Agregar percepción");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_add.png"));
    }

    protected void doAction(ActionEvent e) {
        owner.recalcularTotal();
    }
}
