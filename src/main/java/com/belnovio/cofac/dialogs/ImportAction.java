/*
 * Action labelled 'Importar' with a spreadsheet icon. init only sets its name, tooltip and icon,
 * and triggering it calls importarCobrosExcel on the owning CapturaCobrosDialog. It has no
 * enablement logic of its own.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class ImportAction extends DefaultAction {

    final CapturaCobrosDialog owner;

    ImportAction(CapturaCobrosDialog parentWin) {
        // owner is set before the superclass constructor runs
        owner = parentWin;
        super();
    }

    protected void init() {
        putValue(Action.NAME, "Importar");
        putValue(Action.SHORT_DESCRIPTION, "Realiza la importación de cobros a partir de un archivo de excel");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_excel.png"));
    }

    protected void doAction(ActionEvent evt) {
        owner.importarCobrosExcel();
    }
} // ImportAction
