/*
 * Action labelled "Código" that starts adding a line item by product code. init sets the label,
 * tooltip and page-add icon, and triggering it calls buscarProductoPorCodigo on the owning
 * IngresoEditorPanel; the final class with a protected constructor can only be created within this
 * package.
 */
package com.belnovio.cofac.cartaporte.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public final class SearchByCodeAction extends DefaultAction {
    final IngresoEditorPanel owner;

    protected SearchByCodeAction(IngresoEditorPanel owner) {
        this.owner = owner;
    }

    public void init() {
        putValue(Action.NAME, "Código");
        putValue(Action.SHORT_DESCRIPTION, "Agregar nueva partida buscando un producto por su código");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_white_add.png"));
    }

    protected void doAction(ActionEvent e) {
        owner.buscarProductoPorCodigo();
    }
}
