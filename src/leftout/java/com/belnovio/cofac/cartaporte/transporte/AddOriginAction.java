/*
 * Action labelled "Agregar Origen" that asks the editor panel to add an origin location through
 * agregarOrigen. Unlike the goods actions, its init sets no enabled state and registers no
 * listener.
 */
package com.belnovio.cofac.cartaporte.transporte;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class AddOriginAction extends DefaultAction {
    final CartaPorteEditorPanel panel;

    AddOriginAction(CartaPorteEditorPanel panel) {
        this.panel = panel;
    }

    @Override
    public void init() {
        putValue(NAME, "Agregar Origen");
        putValue(SHORT_DESCRIPTION, "Agregar ubicaci\u00f3n de tipo origen");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/contrast_increase.png"));
    }

    @Override
    protected void doAction(ActionEvent e) {
        panel.agregarOrigen();
    }
}
