/*
 * Lets the user set how much to pay on the receivable selected in IngresoCajaDialog's accounts
 * table. The action is enabled only while exactly one row is selected. A selection listener
 * registered in init rechecks that rule whenever the selection settles. Firing it runs the
 * dialog's capturarPagado.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public final class AsignarMontoAction extends DefaultAction {

    final IngresoCajaDialog owner;

    protected AsignarMontoAction(IngresoCajaDialog owner) {
        // init() runs from the super constructor and needs the dialog
        this.owner = owner;
        super();
    }

    public void init() {
        putValue(Action.NAME, "Asignar Monto a Pagar de la CxC");
        putValue(Action.SHORT_DESCRIPTION, "Indicar el monto que se va a pagar de la cuenta");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/money_delete.png"));
        // The first enabled state is computed here from the current selection, before any
        // selection event has arrived.
        setEnabled(checkEnabled());
        owner.cuentasTable.getSelectionModel().addListSelectionListener(new AsignarMontoSelectionListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        // No selection or several selected rows disable it, because the capture edits a single
        // account.
        return owner.cuentasTable.getSelectedRowCount() == 1;
    }

    protected void doAction(ActionEvent evt) {
        owner.capturarPagado();
    }
}
