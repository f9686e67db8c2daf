/*
 * Exposes the "Pagos" command, which calls the panel's verMovimientos for one account. It is
 * enabled only when the session is editable, exactly one row is selected and that row's CFDI type
 * is not "egreso". DiscountsAction requires "egreso" under the same other conditions, so for any
 * selection at most one of the two is enabled. After init registers it, selection changes and
 * panel notifications both re-check this rule.
 */
package com.belnovio.cofac.cobranza2;

import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class PaymentsAction extends DefaultAction implements Observer {
    final CuentaPorPagarPanel owner;

    PaymentsAction(CuentaPorPagarPanel owner) {
        this.owner = owner;
    }

    public void init() {
        putValue(Action.NAME, "Pagos");
        putValue(Action.SHORT_DESCRIPTION, "Muestra el listado de pagos que se han realizado sobre la cuenta seleccionada");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_view_list.png"));
        setEnabled(checkEnabled());
        owner.register(this);
        owner.getTable().getSelectionModel().addListSelectionListener(new PaymentsSelectionListener(this));
    }

    protected void doAction(ActionEvent e) {
        owner.verMovimientos();
    }

    @Override
    protected boolean checkEnabled() {
        if (!owner.getSession().isEditable()) return false;
        if (owner.getTable().getSelectedRowCount() != 1) return false;
        // A null CFDI type does not equal "egreso", so such a row enables the action.
        return !"egreso".equals(((CuentaPorPagarDto) owner.getSelectedDto()).getCfdiTipoComprobante());
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }

}
