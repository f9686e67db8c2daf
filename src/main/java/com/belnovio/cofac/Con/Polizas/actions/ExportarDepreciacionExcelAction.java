/*
 * Action labeled "Excel" that exports the dialog's fixed asset depreciation by calling its
 * exportExcel(). Here init() only sets the name, tooltip and icon.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class ExportarDepreciacionExcelAction extends DefaultAction {

    final ActivoFijoDepreciacionDialog dialog;

    ExportarDepreciacionExcelAction(ActivoFijoDepreciacionDialog dialog) {
        // Se asigna antes de super() porque el constructor base invoca init()
        this.dialog = dialog;
        super();
    }

    /**
     * init() is public here, so any caller can reapply these display values.
     */
    @Override
    public void init() {
        putValue(Action.NAME, "Excel");
        putValue(Action.SHORT_DESCRIPTION, "Exportar a excel la depreciación del activo fijo");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_white_excel.png"));
    }

    @Override
    protected void doAction(ActionEvent e) {
        dialog.exportExcel();
    }

}
