/*
 * Shows the collections recorded for one receivable through panel.showCobros. The enabled state is
 * set in init. It is refreshed on each panel notification through update and on selection changes
 * through the attached listener.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class VerCobrosAction extends DefaultAction implements Observer {

    final ReceivablesPanel panel;

    VerCobrosAction(ReceivablesPanel panel) {
        this.panel = panel;
    }

    public void init() {
        putValue(Action.NAME, "Cobros");
        putValue(Action.SHORT_DESCRIPTION, "Muestra el listado de cobros que se han realizado sobre la cuenta seleccionada");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_view_list.png"));
        setEnabled(checkEnabled());
        // Observer registration lets panel notifications refresh the state, in addition to
        // selection events.
        panel.registerObserver(this);
        panel.getTable().getSelectionModel().addListSelectionListener(new CheckEnabledSelectionListener2(this));
    }

    protected void doAction(ActionEvent evt) {
        panel.showCobros();
    }

    @Override
    protected boolean checkEnabled() {
        // Exactly one selected row and a connected session are required. Anything else gives
        // false.
        if (panel.getSession().isConnected() && panel.getTable().getSelectedRowCount() == 1) {
            // Every receipt type except "egreso" qualifies, including accounts already "Cobrada".
            // Such accounts can still have their collections listed.
            return !"egreso".equals(panel.getSelectedDto().getIngresoTipoComprobante());
        }
        return false;
    }

    @Override
    public void update(Observable o, Object arg) {
        // The arguments are ignored. Every notification re-runs checkEnabled.
        setEnabled(checkEnabled());
    }
}
