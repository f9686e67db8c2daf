/*
 * Licensed action that discounts a credit note's receivable against other receivables through
 * panel.descontar. The license comes from the panel's license provider at construction. initialize
 * sets the label, tooltip and icon and computes the first enabled state. It then subscribes as an
 * observer and a row-selection listener, so isEnabledAfterAction runs again on each change.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.NumericUtils;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class DiscountAction extends LicensedAction implements Observer {
    final IngresosEmitidosPanel panel;

    DiscountAction(IngresosEmitidosPanel panel) {
        super(panel.getLicenseProvider().getLicense());
        this.panel = panel;
    }

    @Override
    public void initialize() {
        putValue(Action.NAME, "Descontar");
        putValue(Action.SHORT_DESCRIPTION, "Descontar la cuenta por cobrar de una nota de crédito a una o varias cuentas por cobrar");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/money_delete.png"));
        this.setEnabled(isEnabledAfterAction());
        this.panel.registerObserver(this);
        panel.addListener("TABLE_ROW_SELECTION", new ActionAvailabilityListenerM9(this));
    }

    @Override
    protected void perform(ActionEvent e) { panel.descontar(); }

    @Override
    protected boolean isEnabledAfterAction() {
        if (panel.getAccessControl().isAllowed()) {
            var table = panel.getTable();
            if (table != null) {
                var selected = table.getSelectedRowCount();
                // Exactly one row must be selected; with zero rows or several rows the action is
                // disabled.
                if (selected == 1) {
                    var pojo = this.panel.getSelectedDto();
                    if (!"Cancelado".equals(pojo.getStatus())) {
                        // Passes when there is no bank status or the status is not Descontada. A
                        // row that has a bank status and also the status Descontada is rejected.
                        if (pojo.getStatusBanco() == null || !"Descontada".equals(pojo.getStatus())) {
                            if (!NumericUtils.eqZero(pojo.getTotal())) {
                                if (!"Nómina".equals(pojo.getCategoria())) {
                                    // After the cancellation, total and payroll checks pass, only
                                    // an egreso voucher type enables the action; an ingreso row
                                    // returns false.
                                    return "egreso".equals(pojo.getTipoComprobante());
                                } else{ return false;}
                            } else{ return false;}
                        } else{ return false;}
                    } else{ return false;}
                } else{ return false;}
            } else{ return false;}
        } else{ return false;}
    }

    @Override
    public void update(Observable o, Object arg) { this.setEnabled(isEnabledAfterAction()); }
}
