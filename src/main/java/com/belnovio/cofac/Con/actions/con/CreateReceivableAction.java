/*
 * A licensed action that asks the sales panel to create a receivable from the selected sales.
 * isEnabledAfterAction decides its enabled state in three places: once in initialize, on each
 * notification from the panel's observable through update, and on each table-row-selection event
 * through CreateReceivableSelectionListener. Unlike the single-row actions, it accepts any number
 * of selected rows, as long as every one of them qualifies.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.common.util.ResourceUtils;
import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

/**
 * Esta Action permite crear una Cuenta por Cobrar a partir de la venta.
 * 
 */
public final class CreateReceivableAction extends LicensedAction implements Observer  {

    final TicketSalesPanel view;
    
    CreateReceivableAction(TicketSalesPanel view) {
        // view must already return an update base here, because the license is read before the
        // field is assigned.
        super(view.getUpdateBase().getLicense());
        this.view = view;
    }

    @Override
    public void initialize() {
        setEnabled(isEnabledAfterAction());
        view.registerObserver(this);
        putValue(NAME, "Crear CxC");
        putValue(SHORT_DESCRIPTION, "Crear Cuenta por Cobrar de la venta a Crédito");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/money_pound.png"));
        // Without this listener, a change of selection alone would leave the enabled state stale
        // until the next observer notification.
        view.addListener("TABLE_ROW_SELECTION", new CreateReceivableSelectionListener(this));
    }

    @Override
    protected void perform(ActionEvent actionEvent) {
       view.createReceivable();
    }

    @Override
    protected boolean isEnabledAfterAction() {
        if (!view.getAppContext().isEnabled() || view.getTable() == null
                || (view.getTable().getSelectedRowCount() <= 0)) {
            return false;
        }
        // Todas las ventas seleccionadas deben ser vigentes, a crédito y sin estatus de banco
        for (VentaDto dto : view.getSelectedDtos()) {
            // For example, with two selected rows where only the second has a bank status, the
            // loop returns false on the second row. The string literals call equals, so a null
            // status or method gives false instead of throwing.
            if (!("Vigente".equals(dto.getStatus()) && dto.getStatusBanco() == null && ("Crédito".equals(dto.getMetodoPago())))) {
                return false;
            }
        }
        return true;
    }    
    
    @Override
    public void update(Observable o, Object arg) {
        setEnabled(isEnabledAfterAction());
    }
}
