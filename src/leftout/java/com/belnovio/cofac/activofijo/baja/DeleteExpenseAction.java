/*
 * Toolbar or menu action on the fixed-asset panel that calls panel.deleteExpense(), enabled only
 * with write permission, exactly one selected row, and a positive inflacionId on that row.
 */
package com.belnovio.cofac.activofijo.baja;

import com.belnovio.cofac.dto.empresa.contabilidad.ActivoFijoDto;
import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

class DeleteExpenseAction extends DefaultAction {

    final ActivoFijoPanel panel;

    /**
     * panel is assigned before super() so it is already set if the superclass constructor calls an
     * overridden method such as init or checkEnabled.
     */
    DeleteExpenseAction(ActivoFijoPanel panel) {
        this.panel = panel;
        super();
    }

    @Override
    protected void init() {
        setEnabled(checkEnabled());

        putValue(NAME, "Eliminar Egreso");

        panel.addTableListener("TABLE_ROW_SELECTION", new DeleteExpenseSelectionListener(this));
    }

    @Override
    public void doAction(ActionEvent evt) {
        panel.deleteExpense();
    }

    @Override
    protected boolean checkEnabled() {
        if (!panel.getPermissions().canWrite())
            return false;
        if (panel.getTable() == null)
            return false;
        if (panel.getTable().getSelectedRowCount() != 1)
            return false;

        final ActivoFijoDto pojo;
        pojo = (ActivoFijoDto) panel.getTable().getSelectedPojo();

        return pojo.getInflacionId() > 0;
    }

}
