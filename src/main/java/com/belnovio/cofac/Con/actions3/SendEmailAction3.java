/*
 * Sends the SAT cancellation acknowledgement for the selected rows by calling the panel's
 * enviarAcuse, keeping its enabled state in step with the table selection.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Emails the SAT cancellation acknowledgement. Its enable rule matches removing the
 * acknowledgement: access, a non-empty selection, and at least one row "Cancelado" or "En
 * Proceso".
 */
final class SendEmailAction3 extends DefaultAction {
    final IngresosEmitidosPanel panel;

    SendEmailAction3(IngresosEmitidosPanel panel) {
        this.panel = panel;
    }

    public void init() {
        // State is set once from the current selection before the listener exists, so the action
        // starts correct; later changes arrive only through the listener.
        setEnabled(checkEnabled());
        putValue(Action.NAME, "Enviar por Correo");
        putValue(Action.SHORT_DESCRIPTION, "Enviar por correo el acuse de cancelación del SAT");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/email_go.png"));
        panel.addListener("TABLE_ROW_SELECTION", new ActionEnablerListenerM6(this));
    }

    protected void doAction(ActionEvent e) { panel.enviarAcuse(); }

    @Override
    protected boolean checkEnabled() {
        if (panel.getAccessControl().isAllowed()) {
            var table = panel.getTable();
            if (table != null) {
                var selected = table.getSelectedRowCount();
                // A null status counts as no match; three selected rows with one Cancelado give a
                // count of 1, enabling it.
                if (selected > 0) { return panel.getSelectedDtos().stream().filter(e -> "Cancelado".equals(e.getStatus()) || "En Proceso".equals(e.getStatus())).count() > 0L;} else{ return false;}
            } else{ return false;}
        } else{ return false;}
    }
}
