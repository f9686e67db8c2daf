/*
 * Toolbar action that changes the sale quantity of the selected product row in a RestaurantSales
 * table. Enablement is computed at initialize and also tied to the "TABLE_ROW_SELECTION" state key
 * through a ModifyQuantitySelectionListener.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.dto.empresa.ventas.support.ProductoVentaInfoSupportDto;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import com.belnovio.cofac.accountpicker.BaseAction;

final class ModifyQuantityAction extends BaseAction {

    final RestaurantSales panel;

    ModifyQuantityAction(RestaurantSales panel) {
        super(panel.getView().getFrame());
        this.panel = panel;
    }

    @Override
    public void initialize() {
        setEnabled(isActionEnabled());
        putValue(NAME, "Modificar");
        putValue(SHORT_DESCRIPTION, "Modifica la cantidad de venta del producto seleccionado");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/plugin.png"));
        panel.addStateListener("TABLE_ROW_SELECTION", new ModifyQuantitySelectionListener(this));
    }

    @Override
    protected void performAction(ActionEvent action) {
        panel.modifyQuantity();
    }

    @Override
    protected boolean isActionEnabled() {
        // Enabled only with exactly one selected row that is not a comment line. Zero or several
        // selected rows, or a missing table, give false before any row object is fetched.
        if (panel.getProductTable() != null && panel.getProductTable().getSelectedRowCount() == 1) {
            ProductoVentaInfoSupportDto dto = panel.getProductTable().getSelectedPojo();
            // Comment rows carry no quantity to edit, so they are excluded.
            return !dto.isComentario();
        }
        return false;
    }

}
