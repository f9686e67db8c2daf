/*
 * Action on the panel's tablaAlmacenes table whose enabled state needs edit access and exactly one
 * selected row. init sets the state once and registers with the panel, so update recomputes it on
 * notifications. init also attaches an EnableOnSelectionListener to the table's selection model.
 * doAction calls editarAlmacenPredeterminado.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

/**
 * Modifica el almacén predeterminado de la tienda seleccionada; needs edit permission and exactly one row.
 */
final class EditDefaultWarehouseAction extends DefaultAction implements Observer {

    final ConfiguracionVentasPanel owner;

    EditDefaultWarehouseAction(final ConfiguracionVentasPanel owner) {
        this.owner = owner;
    }

    @Override
    protected void init() {
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(NAME, "Modificar");
        putValue(SHORT_DESCRIPTION, "Modificar el almacén predeterminado");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_edit.png"));
        owner.tablaAlmacenes.getSelectionModel().addListSelectionListener(new EnableOnSelectionListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        // No selected row and two or more selected rows both fail the == 1 test and disable the
        // action.
        return owner.getAccess().canEdit() && owner.tablaAlmacenes.getSelectedRowCount() == 1;
    }

    @Override
    protected void doAction(ActionEvent e) {
        owner.editarAlmacenPredeterminado();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
