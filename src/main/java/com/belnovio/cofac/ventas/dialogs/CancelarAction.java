/*
 * F7 action that cancels the selected cash-box movement through the panel's cancelMovement. It is
 * enabled only while exactly one row is selected and that movement's status is "Vigente". A
 * selection listener added in init keeps this state current, so cancelled rows, or rows with any
 * other status, cannot be cancelled from here.
 */
package com.belnovio.cofac.ventas.dialogs;

import com.belnovio.cofac.dto.empresa.ventas.VentaMovimientoDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class CancelarAction extends DefaultAction {

    final CashBoxMovementsPanel parent;

    CancelarAction(CashBoxMovementsPanel c) {
        // init() runs from the super constructor and needs the panel
        this.parent = c;
        super();
    }

    public void init() {
        putValue(Action.NAME, "<html><b>F7</b> Cancelar</html>");
        putValue(Action.SHORT_DESCRIPTION, "Cancelar movimiento");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/cancel.png"));
        // The initial state is computed once here; after that only the listener updates it.
        setEnabled(checkEnabled());
        parent.table.getSelectionModel().addListSelectionListener(new CancelarSelectionListener(this));
    }

    protected void doAction(ActionEvent ev) {
        parent.cancelMovement();
    }

    @Override
    protected boolean checkEnabled() {
        // The single-row check comes first, so getSelectedPojo is read only when exactly one row
        // is chosen.
        if (parent.table.getSelectedRowCount() == 1) {
            VentaMovimientoDto selected = (VentaMovimientoDto) parent.table.getSelectedPojo();
            return "Vigente".equals(selected.getStatus());
        }
        return false;
    }
}
