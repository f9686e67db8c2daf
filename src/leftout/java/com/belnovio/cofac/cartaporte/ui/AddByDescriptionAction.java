/*
 * Action labelled Descripción that, when performed, asks the owning IngresoEditorPanel to add a
 * new line by searching for a product by its description.
 */
package com.belnovio.cofac.cartaporte.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public final class AddByDescriptionAction extends DefaultAction {
    final IngresoEditorPanel owner;

    protected AddByDescriptionAction(IngresoEditorPanel panel) {
        super();
        owner = panel;
    }

    /**
     * Sets only the label, tooltip and Silk icon; the search and the new line are handled by the
     * panel.
     */
    @Override
    public void init() {
        putValue(NAME, "Descripción");
        putValue(SHORT_DESCRIPTION, "Agregar nueva partida buscando un producto por su descripción");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_white_add.png"));
    }

    @Override
    protected void doAction(ActionEvent e) {
        owner.addByDescription();
    }
}
