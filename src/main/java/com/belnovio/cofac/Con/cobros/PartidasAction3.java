/*
 * Action that shows the summary of CFDI items behind the selected payable accounts. It is enabled
 * only when access is granted, at least one row is selected and every selected row has the same
 * origin as the first. The check runs on panel notifications and on settled selection changes.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class PartidasAction3 extends DefaultAction implements Observer {
    final PayableAccountsPanel owner;

    PartidasAction3(PayableAccountsPanel panel) {
        this.owner = panel;
    }

    public void init() {
        // The enabled state is set before the observer and listener are attached.
        this.setEnabled(this.checkEnabled());
        this.owner.registerObserver(this);

        this.putValue(Action.NAME, "Partidas");
        this.putValue(Action.SHORT_DESCRIPTION, "Mostrar partidas del CFDI que ampara el pago");
        this.putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_view_columns.png"));
        this.owner.getTable().getSelectionModel().addListSelectionListener(new PartidasSelectionListener2(this));
    }

    protected void doAction(ActionEvent actionEvent) {
        this.owner.showSummary();
    }

    @Override
    protected boolean checkEnabled() {
        if (this.owner.getAccess().isGranted() && this.owner.getTable().getSelectedRowCount() > 0) {
            List<CuentaPorPagarDto> list = this.owner.getTable().getSelectedPojos();
            String origen = list.get(0).getOrigen();
            // Any row whose origin differs from the first disables the action: origins A, A, A
            // enable it, while A, A, B do not.
            for (CuentaPorPagarDto cuentaPorPagarDto : list) if (!cuentaPorPagarDto.getOrigen().equals(origen)) return false;
            return true;
        }
        return false;
    }

    @Override
    public void update(Observable o, Object arg) {
        this.setEnabled(checkEnabled());
    }
}
