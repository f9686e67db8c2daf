/*
 * Offers collecting the selected receivables through factoring by calling panel.captureFactoraje.
 * The action is enabled when every selected row belongs to one client, none is "egreso", and none
 * is already "Cobrada". The state is set in initialize and refreshed on panel notifications and
 * selection changes.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

public final class FactorajeAction extends LicensedAction implements Observer {

    final ReceivablesPanel panel;

    FactorajeAction(ReceivablesPanel panel) {
        super(panel.getContext().getLicense());
        this.panel = panel;
    }

    @Override
    public void initialize() {
        putValue(Action.NAME, "Factoraje");
        putValue(Action.SHORT_DESCRIPTION, "Realizar el cobro de la cuenta seleccionada mediante factoraje financiero");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/money_add.png"));
        setEnabled(isEnabledAfterAction());
        panel.registerObserver(this);
        panel.getTable().getSelectionModel().addListSelectionListener(new AuxSelectionListener(this));
    }

    @Override
    protected void perform(ActionEvent e) {
        panel.captureFactoraje();
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // Unlike the bulk-collection action, a single selected row is enough here. The session
        // must still be connected.
        if (panel.getSession().isConnected() && panel.getTable().getSelectedRowCount() > 0) {
            List<CuentaPorCobrarDto> selectedDtos = panel.getSelectedDtos();
            // The first selected row supplies the client id. Index 0 exists because at least one
            // row is selected.
            int clienteId = selectedDtos.get(0).getClienteId();
            // Each row must pass all three tests. For example, three "Por Cobrar" rows for client
            // 3 give true. A second client, one "Cobrada" row, or one "egreso" row gives false.
            for (CuentaPorCobrarDto cobrar : selectedDtos) {
                if ("egreso".equals(cobrar.getIngresoTipoComprobante())
                        || "Cobrada".equals(cobrar.getStatus())
                        || clienteId != cobrar.getClienteId()) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(isEnabledAfterAction());
    }
}
