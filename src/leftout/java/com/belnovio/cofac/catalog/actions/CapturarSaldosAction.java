/*
 * Swing action that starts balance capture for the bank-account catalog's selected row. It is
 * enabled only when the user may edit, exactly one row is selected and that account's personaId is
 * 0, rechecked on settled selection changes and on catalog notifications.
 */
package com.belnovio.cofac.catalog.actions;

import com.belnovio.cofac.dto.empresa.CuentaBancariaDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;
import javax.swing.event.ListSelectionEvent;

final class CapturarSaldosAction extends DefaultAction implements Observer {
    CapturarSaldosAction(BankAccountsCatalog dialog) {
        this.dialog = dialog;
    }

    final BankAccountsCatalog dialog;


    /**
     * Must run before use, since it registers this action as a catalog observer and hooks the
     * table's selection model.
     */
    public void init() {
        setEnabled(checkEnabled());
        dialog.agregarObservador(this);
        putValue(Action.NAME, "Capturar Saldos");
        putValue(Action.SHORT_DESCRIPTION, "Capturar la información de depósitos y retiros mensuales para las cuentas de banco");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/money_dollar.png"));
        dialog.getTabla().getSelectionModel().addListSelectionListener((ListSelectionEvent e)->{
            if( !e.getValueIsAdjusting()) {
                setEnabled(checkEnabled());
            }
        });
    }

    protected void doAction(ActionEvent e) {
        dialog.capturarSaldos();
    }

    @Override
    protected boolean checkEnabled() {
        // The row count is tested before the cast, so getSeleccionado is read only when one row is
        // selected.
        return dialog.getPermisos().puedeEditar() &&
                dialog.getTabla().getSelectedRowCount() == 1
                && ((CuentaBancariaDto) dialog.getSeleccionado()).getPersonaId() == 0;
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }

}
