/*
 * Action labelled Excel that hands the export of the asset's depreciation to the dialog's
 * openExcel().
 */
package com.belnovio.cofac.assetdisposal.dialog;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class ExcelExportAction extends DefaultAction {

    final DepreciacionActivoDialog panel;

    ExcelExportAction(DepreciacionActivoDialog panel) {
        super();
        this.panel = panel;
    }

    /**
     * init() sets only the names and icon and reads no field, so it does not depend on panel being
     * assigned yet.
     */
    public void init() {
        this.putValue(Action.NAME, "Excel");
        this.putValue(Action.SHORT_DESCRIPTION, "Exportar a excel la depreciación del activo fijo");
        this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_white_excel.png"));
    }

    protected void doAction(ActionEvent e) {
        panel.openExcel();
    }

}
