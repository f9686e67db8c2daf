/*
 * Lets the user edit the comments of the selected product row through the RestaurantSales owner.
 * initialize sets the starting enabled state and then attaches a LiquidationMailTask, built with
 * this action, to the owner's TABLE_ROW_SELECTION state.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.cofac.dto.empresa.ventas.support.ProductoVentaInfoSupportDto;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class CommentAction extends BaseAction {
    final RestaurantSales owner;

    CommentAction(RestaurantSales aOwner) {
        super(aOwner.getController().getParentComponent());
        owner = aOwner;
    }

    @Override
    public void initialize() {
        setEnabled(isActionEnabled());
        putValue(Action.NAME, "Comentarios");
        putValue(Action.SHORT_DESCRIPTION, "Modificar los comentarios del producto seleccionado");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/comments.png"));
        owner.addStateListener("TABLE_ROW_SELECTION", new LiquidationMailTask(this));
    }

    @Override
    protected void performAction(ActionEvent e) {
        owner.editComments();
    }

    @Override
    protected boolean isActionEnabled() {
        // Enabled only when the product table exists, exactly one row is selected and that row
        // carries comment JSON. No selected row, several selected rows, or a row whose
        // comentarioJson is null all give false. The selected pojo must be a
        // ProductoVentaInfoSupportDto, or the cast throws.
        if (owner.getProductTable() != null && owner.getProductTable().getSelectedRowCount() == 1) {
            ProductoVentaInfoSupportDto pot = (ProductoVentaInfoSupportDto) owner.getProductTable().getSelectedPojo();
            return pot.getComentarioJson() != null;
        }
        return false;
    }
}
