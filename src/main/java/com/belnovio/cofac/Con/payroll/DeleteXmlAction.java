/*
 * Action that deletes the generated file of the single selected CFDI by delegating to
 * PayrollCfdiDialog.deleteSelectedPdf. It is enabled only when exactly one row is selected in the
 * table of the current tab and that row has a positive getIngresoXmlId. It registers listeners,
 * each handed this action, on the tab pane and on both tables' selection models.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.cofac.dto.empresa.nominas.CfdiCanceladoNominaDto;
import com.belnovio.cofac.dto.empresa.nominas.CfdiNominaDto;
import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class DeleteXmlAction extends DefaultAction {

    final PayrollCfdiDialog panel;

    /**
     * panel is assigned before super() so it is already set if the superclass constructor runs
     * init(), which reads it.
     */
    DeleteXmlAction(PayrollCfdiDialog panel) {
        this.panel = panel;
        super();
    }

    @Override
    public void init() {
        // The initial enabled state comes from the tab and selection current at this moment,
        // before any listener is attached.
        setEnabled(checkEnabled());
        putValue(Action.NAME, "Eliminar");
        putValue(Action.SHORT_DESCRIPTION, "Elimina el pdf si ya fue generado");
        panel.getTabs().addChangeListener(new ComprasReportPanel(this));
        panel.getVigentesTable().getSelectionModel().addListSelectionListener(new DeleteXmlSelectionListener(this));
        panel.getCanceladosTable().getSelectionModel().addListSelectionListener(new EnabledListSelectionListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        // Example: on tab 0 with one vigentes row whose getIngresoXmlId is 0, the action stays
        // disabled; two selected rows, or any tab other than 0 and 1, also give false.
        if (panel.getTabs().getSelectedIndex() == 0 && panel.getVigentesTable().getSelectedRowCount() == 1) {
            return (panel.getVigentesTable().getSelectedPojo()).getIngresoXmlId() > 0;
        } else if (panel.getTabs().getSelectedIndex() == 1 && panel.getCanceladosTable().getSelectedRowCount() == 1) {
            return (panel.getCanceladosTable().getSelectedPojo()).getIngresoXmlId() > 0;
        }
        return false;
    }

    @Override
    protected void doAction(ActionEvent e) {
        panel.deleteSelectedPdf();
    }
}
