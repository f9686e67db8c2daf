/*
 * Action labelled for exporting the payroll calculation to Excel; triggering it delegates to the
 * report dialog's exportFile().
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class ExportExcelAction extends DefaultAction {

    final PtuReportDialog owner;

    ExportExcelAction(PtuReportDialog owner) {
        this.owner = owner;
        super();
    }

    @Override
    protected void init() {
        // The enabled state comes from the inherited checkEnabled() and is set once; no listener
        // here updates it later.
        setEnabled(checkEnabled());
        putValue(NAME, "Exportar");
        putValue(SHORT_DESCRIPTION, "Exportar el cálculo de nómina a excel");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_white_excel.png"));
    }

    @Override
    protected void doAction(ActionEvent e) {
        owner.exportFile();
    }
}
