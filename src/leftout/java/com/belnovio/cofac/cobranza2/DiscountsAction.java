/*
 * Exposes the "Descuentos" command, which calls the panel's pagarConDialogo. It is enabled only
 * when the session is editable, exactly one row is selected and that account's CFDI type is
 * "egreso". Once init has run, it re-checks this on selection changes and on the panel's Observer
 * notifications.
 */
package com.belnovio.cofac.cobranza2;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.cofac.dto.empresa.bancos.CuentaPorPagarDto;
import com.belnovio.cofac.update.LicenseInfo;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class DiscountsAction extends BaseAction implements Observer {
    final CuentaPorPagarPanel owner;

    DiscountsAction(CuentaPorPagarPanel owner, LicenseInfo license) {
        super(license);
        this.owner = owner;
    }

    @Override
    public void init() {
        putValue(Action.NAME, "Descuentos");
        putValue(Action.SHORT_DESCRIPTION, "Muestra el listado de las cuentas a las que se aplicó como descuento la cuenta seleccionada");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_view_list.png"));
        setEnabled(checkEnabled());
        owner.register(this);
        owner.getTable().getSelectionModel().addListSelectionListener(new DiscountsSelectionListener(this));
    }

    @Override
    protected void doAction(ActionEvent e) {
        owner.pagarConDialogo();
    }

    @Override
    protected boolean checkEnabled() {
        if(!owner.getSession().isEditable()) return false;
        // Requiring exactly one row before the lookup ensures that getSelectedDto refers to that
        // single row when it is cast.
        if(owner.getTable().getSelectedRowCount()!=1) return false;
        return "egreso".equals(((CuentaPorPagarDto) owner.getSelectedDto()).getCfdiTipoComprobante());
    }

    @Override
    public void update(Observable o, Object arg) {
        // Panel notifications re-run the same check as selection changes, so the action also
        // reacts when editability or row data changes without any selection event.
        setEnabled(checkEnabled());
    }

}
