/*
 * Action that starts importing movements (asientos) from an Excel file into the poliza form. All
 * the work is delegated to the panel's importFromExcel(), and this class sets no enabled condition
 * of its own.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class ImportarMovimientosAction extends DefaultAction {

    final PolizaFormPanel formPanel;

    ImportarMovimientosAction(PolizaFormPanel formPanel) {
        // Se asigna antes de super() porque el constructor base invoca init()
        this.formPanel = formPanel;
        super();
    }

    @Override
    protected void init() {
        putValue(Action.NAME, "Importar");
        putValue(Action.SHORT_DESCRIPTION, "Realiza la importación de movimientos (asientos) a partir de un archivo de excel");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_excel.png"));
    }

    @Override
    protected void doAction(ActionEvent e) {
        // Any file handling is left to the panel.
        formPanel.importFromExcel();
    }

}
