/*
 * Drop-down toolbar action that groups five annual ISR adjustment actions, all built on the same
 * annual payroll panel. As a panel observer it recomputes its enabled state on every update. It is
 * usable only while the session is active and every selected calculation still lacks an adjustment
 * and carries a nonzero ISR amount.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.cofac.dto.empresa.nominas.CalculoAnualNominaDto;
import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class RealizarAjusteAction extends ShowDropDownMenuAction
    implements Observer {
    final AnnualPayrollPanel panel;

    public RealizarAjusteAction(AnnualPayrollPanel panel) {
        this.panel = panel;
        // The null entry sits between the two ISR-discount actions and the three reintegration or
        // compensation actions.
        super(new Action[]{new DescontarIsrMismoEjercicioAction(panel), new DescontarIsrEjercicioAnteriorAction(panel),
            null,
            new ReintegrateIsrAction(panel),
            new ReintegrarIsrAction(panel), new CompensarIsrFavorAction(panel)});
    }

    public void init() {
        setEnabled(checkEnabled());
        panel.registerObserver(this);
        putValue(Action.NAME, "Realizar Ajuste");
        putValue(Action.SHORT_DESCRIPTION, "Aplicar el ajuste anual según la situación de cada empleado");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_edit.png"));
        panel.getTable().getSelectionModel().addListSelectionListener(new RealizarAjusteSelectionListener(RealizarAjusteAction.this));
    }

    @Override
    protected boolean checkEnabled() {
        if (panel.getSession().isActive() && panel.getTable().getSelectedRowCount() > 0) {

            for (CalculoAnualNominaDto p : panel.getSelectedCalculos()) {
                // A row blocks the menu if it already has an ajuste, or if isrCargo and isrFavor
                // are both zero; for example cargo 0 with favor 0 disables the menu, while cargo 0
                // with favor 150 passes.
                if (p.getAjuste() != null ||
                    (NumericUtils.eqZero(p.getIsrCargo()) &&
                    NumericUtils.eqZero(p.getIsrFavor()))) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    @Override
    public void update(Observable observable, Object obj) {
        setEnabled(checkEnabled());
    }
}
