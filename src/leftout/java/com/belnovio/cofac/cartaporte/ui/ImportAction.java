/*
 * Action labelled "Importar" with an Excel icon and a tooltip about importing line items from an
 * Excel file; triggering it calls importarPartidasExcel on the owning IngresoEditorPanel. Here
 * init is protected, whereas the sibling actions make it public.
 */
package com.belnovio.cofac.cartaporte.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class ImportAction extends DefaultAction {
    final IngresoEditorPanel owner;

    ImportAction(IngresoEditorPanel owner) {
        this.owner = owner;
    }

    protected void init() {
        putValue(Action.NAME, "Importar");
        putValue(Action.SHORT_DESCRIPTION, "Reliaza la importación de partidas a partir de un archivo de excel");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_excel.png"));
    }

    protected void doAction(ActionEvent e) {
        owner.importarPartidasExcel();
    }
}
