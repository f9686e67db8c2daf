/*
 * Action that shows the payroll calculation exported to Excel by calling openReport on its owning
 * panel with false. init supplies the label, tooltip and icon; doAction only delegates and has no
 * enabled logic of its own.
 */
package com.belnovio.cofac.Con.finiquito;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class ExportExcelAction extends DefaultAction {

    final PayrollCalculationPanel owner;

    ExportExcelAction(PayrollCalculationPanel panel) {
        // set first: the superclass constructor may already call back into this action
        this.owner = panel;
        super();
    }

    protected void init() {
        putValue(Action.NAME, "Mostrar en Excel");
        putValue(Action.SHORT_DESCRIPTION, "Muestra el cálculo exportado a excel (se incluyen finiquitos en cálculo regular)");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_white_excel.png"));
    }

    protected void doAction(ActionEvent e) {
        owner.openReport(false);
    }
}
