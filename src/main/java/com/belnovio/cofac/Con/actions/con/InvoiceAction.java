package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

/**
 * Action that generates an electronic invoice (CFDI) for a chosen sale.
 */
final class InvoiceAction extends LicensedAction {

    final RestaurantSalesPanel owner;

    InvoiceAction(final RestaurantSalesPanel owner) {
        this.owner = owner;
        super(owner.getUpdateBase().getLicense());
    }

    @Override
    public void initialize() {
        setEnabled(isEnabledAfterAction());
        putValue(NAME, "Facturar");
        putValue(SHORT_DESCRIPTION,
                "Genera una factura electrónica (CFDI) de alguna venta indicada");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/folder_page.png"));
        // Only "MOVIENDO_MESA" changes trigger a recheck, because enablement depends only on
        // isMovingMesa().
        owner.addListener("MOVIENDO_MESA", new ViewEnablementListener(this));
    }

    @Override
    protected void perform(final ActionEvent e) {
        owner.facturarVenta();
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // Needs no cash box: this is blocked only while isMovingMesa() is true.
        return !owner.isMovingMesa();
    }

}
