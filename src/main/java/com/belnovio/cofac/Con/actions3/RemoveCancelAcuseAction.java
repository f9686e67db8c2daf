/*
 * Action that deletes the cancellation acknowledgment file through panel.eliminarAcusePdf. init
 * attaches a row-selection listener so the enabled state follows the selection.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class RemoveCancelAcuseAction extends DefaultAction {
    final IngresosEmitidosPanel panel;

    RemoveCancelAcuseAction(IngresosEmitidosPanel panel) {
        this.panel = panel;
    }

    public void init() {
        setEnabled(checkEnabled());
        putValue(Action.NAME, "Eliminar");
        putValue(Action.SHORT_DESCRIPTION, "Elimina el archivo PDV del acuse de cancelación");
        panel.addListener("TABLE_ROW_SELECTION", new ActionEnablerListener6(this));
    }

    protected void doAction(ActionEvent e) { panel.eliminarAcusePdf(); }

    @Override
    protected boolean checkEnabled() {
        if (panel.getAccessControl().isAllowed()) {
            var table = panel.getTable();
            if (table != null) {
                var selected = table.getSelectedRowCount();
                // Enabled when at least one selected row is Cancelado or En Proceso. For example,
                // one Vigente row plus one Cancelado row still enables the action, whereas a
                // selection of only Vigente rows does not.
                if (selected > 0) { return panel.getSelectedDtos().stream().filter(e -> "Cancelado".equals(e.getStatus()) || "En Proceso".equals(e.getStatus())).count() > 0L;} else{ return false;}
            } else{ return false;}
        } else{ return false;}
    }
}
