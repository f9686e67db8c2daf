/*
 * Action that has the restaurant panel edit the comments of the selected product row through
 * editarComentarios. initialize sets the starting state and then subscribes to
 * TABLE_ROW_SELECTION, so the enablement test reruns whenever the panel reports a settled
 * selection.
 */
package com.belnovio.cofac.Con.actions.con;

import com.belnovio.cofac.dto.empresa.ventas.support.ProductoVentaInfoSupportDto;
import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class CommentAction extends LicensedAction {
    final RestaurantSalesPanel owner;

    CommentAction(RestaurantSalesPanel restaurantsalespanel) {
        super(restaurantsalespanel.getUpdateBase().getLicense());
        this.owner = restaurantsalespanel;
    }

    @Override
    public void initialize() {
        setEnabled(isEnabledAfterAction());
        putValue(NAME, "Comentarios");
        putValue(SHORT_DESCRIPTION, "Modificar los comentarios del producto seleccionado");
        putValue(
                SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/comments.png"));

        owner.addListener("TABLE_ROW_SELECTION", new ActionEnablementListener(this));
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // The null check comes first so that a panel whose table is not built yet disables the
        // action instead of failing. Selecting two rows also gives false.
        if(owner.getProductosTable() != null && owner.getProductosTable().getSelectedRowCount() == 1) {
            // Assumes that the selected row object is a ProductoVentaInfoSupportDto. A row whose
            // comentarioJson is null keeps the action disabled.
            return ((ProductoVentaInfoSupportDto)owner.getProductosTable().getSelectedPojo()).getComentarioJson() != null;
        } else {
            return false;
        }
    }

    @Override
    protected void perform(ActionEvent actionevent) {
        owner.editarComentarios();
    }
}
