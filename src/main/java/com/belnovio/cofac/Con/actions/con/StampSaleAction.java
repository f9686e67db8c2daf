/*
 * Retry-stamp action for a ticket sale; a click calls the panel's retryStamp. It is enabled only
 * when four things hold: the CFDI state is enabled, exactly one row is selected, and the sale has
 * an invoice id but no XML id yet. The check runs again on each observer notification and each
 * row-selection event.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.dto.empresa.ventas.VentaDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class StampSaleAction extends DefaultAction implements Observer {

    final TicketSalesPanel owner;

    StampSaleAction(TicketSalesPanel owner) {
        this.owner = owner;
    }

    public void init() {
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(NAME, "Timbrar");
        putValue(SHORT_DESCRIPTION, "Realiza el timbrado de la venta seleccionada si por algun error no se pudo realizar");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/award_star_gold_1.png"));
        owner.addListener("TABLE_ROW_SELECTION", new StampSaleListener(this));
    }

    protected void doAction(ActionEvent e) {
        owner.retryStamp();
    }

    @Override
    protected boolean checkEnabled() {
        if (!owner.getCfdiState().isEnabled()
                || owner.getTable() == null
                || owner.getTable().getSelectedRowCount() != 1) {
            return false;
        }
        VentaDto dto = owner.getTable().getSelectedPojo();
        // Example: ingresoId 12 with ingresoXmlId 0 enables the action; ingresoXmlId 7 disables
        // it, and so does ingresoId 0.
        return dto.getIngresoId() > 0 && dto.getIngresoXmlId() == 0;
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
