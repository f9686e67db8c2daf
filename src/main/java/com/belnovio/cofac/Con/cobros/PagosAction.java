/*
 * Toolbar action that opens the payments and discounts list for the selected payable account. It
 * is enabled only when access is granted and exactly one row is selected whose type is not egreso,
 * and it rechecks this on both panel notifications and table selection changes.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class PagosAction extends DefaultAction implements Observer {
    final PayableAccountsPanel owner;

    PagosAction(PayableAccountsPanel panel) {
        this.owner = panel;
    }

    public void init() {
        this.putValue(Action.NAME, "Pagos");
        this.putValue(Action.SHORT_DESCRIPTION, "Muestra el listado de pagos que se han realizado sobre la cuenta seleccionada");
        this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_view_list.png"));
        // The enabled state is computed before the observer and selection listener are attached,
        // so it is right from the start.
        this.setEnabled(checkEnabled());
        this.owner.registerObserver(this);
        this.owner.getTable().getSelectionModel().addListSelectionListener(new PagosSelectionListener(this));
    }

    protected void doAction(ActionEvent actionEvent) {
        owner.showPaymentsAndDiscounts();
    }

    @Override
    protected boolean checkEnabled() {
        if (this.owner.getAccess().isGranted() && this.owner.getTable().getSelectedRowCount() == 1) {
            String tipo = this.owner.getSelectedDto().getCfdiTipoComprobante();
            // A null comprobante type counts as not egreso and enables the action.
            return !"egreso".equals(tipo);
        }
        return false;
    }

    @Override
    public void update(Observable o, Object arg) {
        this.setEnabled(checkEnabled());
    }
}
