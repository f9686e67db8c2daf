package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

/**
 * Builds an action named "Realizar PreCorte" with a red-scissors icon. Running it calls
 * createPreCorte on the owning PreCorteListPanel.
 */
final class RealizarPreCorteAction extends DefaultAction {

    final PreCorteListPanel owner;

    RealizarPreCorteAction(PreCorteListPanel owner) {
        this.owner = owner;
    }

    public void init() {
        putValue(NAME, "Realizar PreCorte");
        putValue(SHORT_DESCRIPTION, "Ejecutar un precorte");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/cut_red.png"));
    }

    /**
     * The event is not read; all of the pre-cut work happens in the panel's createPreCorte.
     */
    protected void doAction(ActionEvent e) {
        owner.createPreCorte();
    }

}
