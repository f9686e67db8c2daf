/*
 * Provides the "Pagar" button, which opens a drop-down holding the individual, mass and menu-item
 * payment actions. Its own enabled rule needs an editable session, at least one selected row, and
 * no row with CFDI type "egreso" or status "Pagada". After init registers the action, it re-checks
 * this rule on selection changes and on panel notifications.
 */
package com.belnovio.cofac.cobranza2;

import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarDto;
import com.belnovio.cofac.update.LicenseInfo;
import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

public final class PayMenuAction extends ShowDropDownMenuAction implements Observer {
    final CuentaPorPagarPanel owner;

    PayMenuAction(CuentaPorPagarPanel owner, LicenseInfo license) {
        // Every sub-action gets the same panel and license. The superclass receives the items in
        // this order, with a null entry in third position between the payment actions and the
        // menu-item action.
        super(new Action[]{
                new IndividualPaymentAction(owner, license),
                new MassPaymentAction(owner, license),
                null,
                new PaymentMenuItemAction(owner, license),
        });
        this.owner = owner;
    }

    public void init() {
        putValue(Action.NAME, "Pagar");
        putValue(Action.SHORT_DESCRIPTION, "Crear pago sobre las cuentas seleccionadas");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/money.png"));
        setEnabled(checkEnabled());
        owner.register(this);
        owner.getTable().getSelectionModel().addListSelectionListener(new PayMenuSelectionListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        if (!owner.getSession().isEditable()) return false;
        // One row is enough here, unlike MassPaymentAction, which needs two or more. The "Nomina"
        // origin check also exists only in MassPaymentAction.
        if (owner.getTable().getSelectedRowCount() <= 0) return false;
        for (CuentaPorPagarDto dto : owner.getSelectedDtos()) {
            if ("egreso".equals(dto.getCfdiTipoComprobante()) || "Pagada".equals(dto.getStatus()))
                return false;
        }
        return true;
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
