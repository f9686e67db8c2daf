/*
 * Swing action that cancels vacation payments selected in VacationDialog by delegating to
 * deleteSelectedPayments(). Its enabled state depends on paymentTable's selection, and init()
 * registers a SelectionEnableListener on that table's selection model.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

class CancelarVacacionesAction extends DefaultAction {

    final VacationDialog dialog;

    CancelarVacacionesAction(VacationDialog dialog) {
        // asignado antes de super() para que init() ya disponga de el
        this.dialog = dialog;
        super();
    }

    @Override
    protected void init() {
        setEnabled(checkEnabled());
        putValue(NAME, "Eliminar");
        putValue(SHORT_DESCRIPTION, "Cancela el pago de las vacaciones");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/calendar_delete.png"));
        dialog.paymentTable.getSelectionModel().addListSelectionListener(new SelectionEnableListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        // True for one or more selected rows; with no selection the action is disabled.
        return dialog.paymentTable.getSelectedRowCount() > 0;
    }

    @Override
    public void doAction(ActionEvent e) {
        dialog.deleteSelectedPayments();
    }
}
