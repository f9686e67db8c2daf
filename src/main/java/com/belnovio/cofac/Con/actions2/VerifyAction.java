/*
 * Table action "Verificar" on a DescargaSatPanel that is enabled only while at least one row is
 * selected and every selected request's status is "1" or "2"; it re-checks on each settled
 * selection change and, when performed, delegates to the panel's verifyRequests.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.event.ListSelectionEvent;

class VerifyAction extends DefaultAction {
    final DescargaSatPanel owner;

    VerifyAction(DescargaSatPanel panel) {
        owner = panel;
        super();
    }

    protected void init() {
        this.setEnabled(checkEnabled());
        putValue(DefaultAction.NAME, "Verificar");
        putValue(DefaultAction.SHORT_DESCRIPTION, "Verifica el status de la solicitudes seleccionadas");
        putValue(DefaultAction.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_go.png"));

        owner.getTable().getSelectionModel().addListSelectionListener((ListSelectionEvent e) -> {
            if (!(e.getValueIsAdjusting())) {
                this.setEnabled(checkEnabled());
            }
        });
    }

    @Override
    protected boolean checkEnabled() {
        if (owner.getTable().getSelectedRowCount() > 0) {
            List<String> estados = Arrays.asList("1", "2");

            // Counts the selected requests whose status lies outside that set; statuses 1, 2 and 5
            // give a count of one, which disables the action.
            long errores = owner.getSelectedPojos().stream().filter((solicitud) -> (!estados.contains(solicitud.getStatusSolicitud()))).count();

            return errores == 0;
        }

        return false;
    }

    protected void doAction(ActionEvent ae) {
        owner.verifyRequests();
    }
}
