/*
 * Lists the accounts that the selected receivable was applied to as a discount, through
 * panel.showDiscounts. It uses the same enabling rule as DescontarCobrarAction, so one row can
 * both be applied as a discount and have its discounts viewed. The state is set in initialize and
 * refreshed on panel notifications and selection changes.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorCobrarDto;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class VerDescuentosAction extends LicensedAction implements Observer {

    final ReceivablesPanel panel;

    VerDescuentosAction(ReceivablesPanel panel) {
        super(panel.getContext().getLicense());
        this.panel = panel;
    }

    @Override
    public void initialize() {
        putValue(Action.NAME, "Descuentos");
        putValue(Action.SHORT_DESCRIPTION, "Muestra el listado de las cuentas a las que se aplicó como descuento la cuenta seleccionada");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_view_list.png"));
        setEnabled(isEnabledAfterAction());
        // Registering as an observer means update refreshes the state whenever the panel notifies,
        // not only on selection events.
        panel.registerObserver(this);
        panel.getTable().getSelectionModel().addListSelectionListener(new AlwaysEnabledSelectionListener(this));
    }

    @Override
    protected void perform(ActionEvent e) {
        panel.showDiscounts();
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // A connected session and exactly one selected row are required. Anything else gives
        // false.
        if (panel.getSession().isConnected() && panel.getTable().getSelectedRowCount() == 1) {
            // An "egreso" receipt or a "Devolución" sale type is enough. Both reads go to the same
            // single selected row.
            return "egreso".equals(panel.getSelectedDto().getIngresoTipoComprobante())
                    || "Devolución".equals(panel.getSelectedDto().getVentaTipo());
        }
        return false;
    }

    @Override
    public void update(Observable o, Object arg) {
        // Notification details are ignored, and the enabled state is recomputed from the current
        // selection.
        setEnabled(isEnabledAfterAction());
    }
}
