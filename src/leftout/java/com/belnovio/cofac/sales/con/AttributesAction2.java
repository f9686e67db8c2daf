/*
 * Toolbar action that lets the user assign attributes to one product row in a RestaurantSales
 * table. Its enabled state is computed once in initialize and is also tied to the panel's
 * "TABLE_ROW_SELECTION" state key through an AttributesSelectionListener.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.dto.empresa.ventas.support.ProductoVentaInfoSupportDto;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import com.belnovio.cofac.accountpicker.BaseAction;

final class AttributesAction2 extends BaseAction {

    final RestaurantSales panel;

    AttributesAction2(RestaurantSales panel) {
        super(panel.getView().getFrame());
        this.panel = panel;
    }

    @Override
    public void initialize() {
        // Enablement is computed before the listener is registered, so the button starts in the
        // right state even if no selection event ever fires.
        setEnabled(isActionEnabled());
        putValue(NAME, "Atributos");
        putValue(SHORT_DESCRIPTION, "Asignar atributos al producto seleccionado");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/tag_blue.png"));
        panel.addStateListener("TABLE_ROW_SELECTION", new AttributesSelectionListener(this));
    }

    @Override
    protected void performAction(ActionEvent action) {
        panel.assignAttributes();
    }

    @Override
    protected boolean isActionEnabled() {
        // Enabled only for exactly one selected row whose product has neither subproduct JSON nor
        // a subproduct list. For example, two selected rows, a null table or a product with
        // subproducts each give false.
        if (panel.getProductTable() != null && panel.getProductTable().getSelectedRowCount() == 1) {
            ProductoVentaInfoSupportDto dto = panel.getProductTable().getSelectedPojo();
            return dto.getSubproductoJson() == null && dto.getSubproductos() == null;
        }
        return false;
    }

}
