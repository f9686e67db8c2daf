/*
 * Supplies the label, tooltip and icon of a license-gated button on a RestaurantSalesPanel and
 * hands all work to the panel when triggered.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

/**
 * Returns to the table layout by passing true to liberarMesa. This class never sets its enabled
 * state.
 */
final class ShowTablesAction extends LicensedAction {
    final RestaurantSalesPanel owner;

    ShowTablesAction(RestaurantSalesPanel restaurantsalespanel) {
        // The license is read through the panel's update base at construction, so getUpdateBase()
        // must already return a value before this action is built.
        super(restaurantsalespanel.getUpdateBase().getLicense());
        this.owner = restaurantsalespanel;
    }

    @Override
    public void initialize() {
        putValue(NAME, "Mesas");
        putValue(SHORT_DESCRIPTION, "Regresar a la ditribución de mesas");
        putValue(
                SMALL_ICON, ResourceUtils.getImage(
                "com/famfamfam/silk/application_view_tile.png"));
    }

    @Override
    protected void perform(ActionEvent actionevent) {
        owner.liberarMesa(true);
    }
}
