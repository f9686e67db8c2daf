/*
 * Action that shows the cancellation reason of the selected issued CFDI through
 * panel.mostrarMotivoCancelacion. init attaches a row-selection listener so the action's
 * availability follows the selection.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class ViewCancelReasonAction extends DefaultAction {
    final IngresosEmitidosPanel panel;

    ViewCancelReasonAction(IngresosEmitidosPanel panel) {
        this.panel = panel;
    }

    public void init() {
        setEnabled(checkEnabled());
        putValue(Action.NAME, "Ver Motivo");
        putValue(Action.SHORT_DESCRIPTION, "Ver el motivo de la cancelación");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_red.png"));
        panel.addListener("TABLE_ROW_SELECTION", new ActionEnablerListener7(this));
    }

    protected void doAction(ActionEvent e) { panel.mostrarMotivoCancelacion(); }

    @Override
    protected boolean checkEnabled() {
        if (panel.getAccessControl().isAllowed()) {
            var table = panel.getTable();
            if (table != null) {
                var selected = table.getSelectedRowCount();
                // Needs exactly one selected row, because the check reads a single DTO. Two
                // selected rows disable the action even if both are cancelled.
                if (selected == 1) {
                    var dto = panel.getSelectedDto();
                    // Cancelado and En Proceso rows enable the action; for example, a Vigente row
                    // returns false.
                    return "Cancelado".equals(dto.getStatus()) || "En Proceso".equals(dto.getStatus());
                } else{ return false;}
            } else{ return false;}
        } else{ return false;}
    }
}
