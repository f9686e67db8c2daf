/*
 * Opens the amount capture in IngresoCajaDialog for the selected receivable. It is enabled only
 * while exactly one row of the dialog's accounts table is selected, and an
 * AccionHabilitadaListener re-checks that on each selection change.
 */
package com.belnovio.cofac.cOn.auX.con.returns;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public final class AsignarMontoAction extends DefaultAction {

    final IngresoCajaDialog dialog;

    protected void doAction(ActionEvent e) {
        dialog.capturarMontoPagado();
    }

    public void init() {
        putValue("Name", "Asignar Monto a Pagar de la CxC");
        putValue("ShortDescription", "Indicar el monto que se va a pagar de la cuenta");
        putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/money_delete.png"));
        setEnabled(checkEnabled());
        // Reads dialog.cuentasTable, so the table must already exist; the dialog builds it before
        // creating this action.
        dialog.cuentasTable.getSelectionModel().addListSelectionListener(new AccionHabilitadaListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        return dialog.cuentasTable.getSelectedRowCount() == 1;
    }

    protected AsignarMontoAction(IngresoCajaDialog owner) {
        dialog = owner;
        super();
    }
}
