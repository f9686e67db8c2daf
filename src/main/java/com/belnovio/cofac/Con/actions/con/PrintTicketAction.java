/*
 * Restaurant-panel action that calls imprimirTicket and passes whether Ctrl was held. initialize
 * sets only the label, tooltip and icon; this class neither sets an enabled state nor registers
 * listeners.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class PrintTicketAction extends LicensedAction {

    final RestaurantSalesPanel owner;

    PrintTicketAction(RestaurantSalesPanel restaurantsalespanel) {
        super(restaurantsalespanel.getUpdateBase().getLicense());
        this.owner = restaurantsalespanel;
    }

    @Override
    public void initialize() {
        putValue(NAME, "Imprimir");
        putValue(SHORT_DESCRIPTION, "Imprimir el ticket de la venta en proceso");
        putValue(
                SMALL_ICON, ResourceUtils.getImage(
                "org/freedesktop/tango/16x16/actions/document-print.png"));
    }

    @Override
    protected void perform(ActionEvent actionevent) {
        // Masking isolates the Ctrl bit, so a plain click passes false and either Ctrl or
        // Ctrl+Shift passes true.
        owner.imprimirTicket((actionevent.getModifiers() & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK);
    }
}
