/*
 * Action that steps the restaurant panel's category selection back one level. init sets its label,
 * tooltip and left-arrow icon, and each invocation hands the work to volverCategoriaPadre on the
 * owning panel.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class CategoryBackAction extends DefaultAction {

    final RestaurantSalesPanel owner;

    CategoryBackAction(RestaurantSalesPanel restaurantsalespanel) {
        super();
        this.owner = restaurantsalespanel;
    }

    public void init() {
        putValue(NAME, "Atrás");
        putValue(SHORT_DESCRIPTION, "Cambiar la categoria seleccionada a un nivel atrás");
        putValue(
                SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/arrow_left.png"));
    }

    protected void doAction(ActionEvent actionevent) {
        owner.volverCategoriaPadre();
    }
}
