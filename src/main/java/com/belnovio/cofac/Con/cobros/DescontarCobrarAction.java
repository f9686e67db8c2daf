/*
 * Lets one selected receivable be applied as a discount to other receivables by calling
 * panel.applyDiscount. The enabled state is set in initialize. It is recomputed on every
 * notification from the panel and on selection changes through the attached listener.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

public final class DescontarCobrarAction extends LicensedAction implements Observer {

    final ReceivablesPanel panel;

    DescontarCobrarAction(ReceivablesPanel panel) {
        super(panel.getContext().getLicense());
        this.panel = panel;
    }

    @Override
    public void initialize() {
        putValue(Action.NAME, "Descontar");
        putValue(Action.SHORT_DESCRIPTION, "Descontar la cuenta por cobrar de una nota de crédito a una o varias cuentas por cobrar");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/money_delete.png"));
        setEnabled(isEnabledAfterAction());
        // Registering as an observer lets update refresh the enabled state when the panel
        // notifies, not only when the selection changes.
        panel.registerObserver(this);
        panel.getTable().getSelectionModel().addListSelectionListener(new SelectionEnableListenerB(this));
    }

    @Override
    protected void perform(ActionEvent e) {
        panel.applyDiscount();
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // This path requires a connected session and exactly one selected row. Any multi-row
        // selection gives false.
        if (panel.getSession().isConnected() && panel.getTable().getSelectedRowCount() == 1) {
            // Either condition is enough. An "egreso" receipt qualifies, and so does a row whose
            // sale type is "Devolución", even when its receipt type is something else.
            return "egreso".equals(panel.getSelectedDto().getIngresoTipoComprobante())
                    || "Devolución".equals(panel.getSelectedDto().getVentaTipo());
        }
        return false;
    }

    @Override
    public void update(Observable o, Object arg) {
        // The observable and argument are ignored. Every notification simply re-evaluates the same
        // rule.
        setEnabled(isEnabledAfterAction());
    }
}
