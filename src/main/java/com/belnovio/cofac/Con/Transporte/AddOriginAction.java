/*
 * Swing action that gets its label, tooltip and icon in init and calls the owning panel's
 * addOrigen when triggered; it registers no listener, so nothing here changes its enabled state.
 */
package com.belnovio.cofac.Con.Transporte;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class AddOriginAction extends DefaultAction {
    final CartaPorteMercanciasPanel owner;

    AddOriginAction(CartaPorteMercanciasPanel owner) {
        this.owner = owner;
    }

    public void init() {
        putValue(Action.NAME, "Agregar Origen");
        putValue(Action.SHORT_DESCRIPTION, "Agregar ubicación de tipo origen");
        putValue(Action.SMALL_ICON,
            ResourceUtils.getImage("com/famfamfam/silk/contrast_increase.png"));
    }

    protected void doAction(ActionEvent e) {
        owner.addOrigen();
    }
}
