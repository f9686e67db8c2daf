/*
 * Action for the ISR distribution dialog that runs distribuirEquitativo over the selected payroll
 * periods. It is enabled only while at least one period row is selected and none of the selected
 * periods is already calculated; init computes this once and registers a selection listener on the
 * period table so the state can be rechecked as the selection changes.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import com.belnovio.cofac.dto.empresa.nominas.support.PeriodoNominaAjusteDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.Action;

final class SelectionEnabledMenuItem extends DefaultAction {

    final IsrDistributionDialog dialog;

    SelectionEnabledMenuItem(IsrDistributionDialog asistente) {
        this.dialog = asistente;
    }

    @Override
    public void init() {
        setEnabled(checkEnabled());
        putValue(Action.NAME, "Distribuir Automáticamente");
        putValue(Action.SHORT_DESCRIPTION, "Distribuir en automático el monto a Cargo");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/brick_go.png"));
        dialog.tablaPeriodos.getSelectionModel().addListSelectionListener(
                new SelectionEnableListener2(this));
    }

    @Override
    protected boolean checkEnabled() {
        if (dialog.tablaPeriodos.getSelectedRowCount() > 0) {
            // The raw double cast lets the table's untyped pojo list be iterated as
            // PeriodoNominaAjusteDto; one calculated period among the selection disables the
            // action.
            for (PeriodoNominaAjusteDto p : (List<PeriodoNominaAjusteDto>) (List) dialog.tablaPeriodos.getSelectedPojos()) {
                if (p.isCalculado()) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }

    }

    @Override
    protected void doAction(ActionEvent source) {
        dialog.distribuirEquitativo();
    }
}
