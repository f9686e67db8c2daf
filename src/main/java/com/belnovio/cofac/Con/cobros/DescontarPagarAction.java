/*
 * Payables version of the discount action: with one eligible payable selected, it calls
 * panel.applyDiscount. The enabled state is set in initialize. It is refreshed on panel
 * notifications through update and on selection changes through the attached listener.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarDto;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

public final class DescontarPagarAction extends LicensedAction implements Observer {

    final PayableAccountsPanel panel;

    DescontarPagarAction(PayableAccountsPanel panel) {
        super(panel.getContext().getLicense());
        this.panel = panel;
    }

    @Override
    public void initialize() {
        putValue(Action.NAME, "Descontar");
        putValue(Action.SHORT_DESCRIPTION, "Descontar la cuenta por pagar de una nota de crédito a una o varias cuentas por pagar");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/money_delete.png"));
        setEnabled(isEnabledAfterAction());
        // Observer registration makes panel notifications refresh the state, in addition to
        // selection events.
        panel.registerObserver(this);
        panel.getTable().getSelectionModel().addListSelectionListener(new UnfilteredAuxSelectionListener(this));
    }

    @Override
    protected void perform(ActionEvent e) {
        panel.applyDiscount();
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // The session must be connected and exactly one row selected. Zero or several rows give
        // false.
        if (panel.getSession().isConnected() && panel.getTable().getSelectedRowCount() == 1) {
            // Only the CFDI receipt type is checked here. Unlike the receivables version, there is
            // no "Devolución" alternative, so a payable qualifies only as "egreso".
            return "egreso".equals(panel.getSelectedDto().getCfdiTipoComprobante());
        }
        return false;
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(isEnabledAfterAction());
    }
}
