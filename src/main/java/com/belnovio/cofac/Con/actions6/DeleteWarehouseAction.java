/*
 * Action that asks ConfiguracionVentasPanel to remove the default warehouse through
 * eliminarAlmacenPredeterminado. It is enabled only while the controller can edit and exactly one
 * row of tablaAlmacenes is selected. Both the ListSelectionEnabledListener added in init and
 * update from the owner's observer notifications re-check the state.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class DeleteWarehouseAction extends DefaultAction implements Observer {

    final ConfiguracionVentasPanel owner;

    DeleteWarehouseAction(final ConfiguracionVentasPanel owner) {
        this.owner = owner;
    }

    @Override
    protected void init() {
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(NAME, "Eliminar");
        putValue(SHORT_DESCRIPTION, "Eliminar el almacén predeterminado");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_delete.png"));
        owner.tablaAlmacenes.getSelectionModel().addListSelectionListener(new ListSelectionEnabledListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        // A single selected row is required; with an empty table or no selection the action stays
        // disabled.
        return owner.getController().canEdit() && owner.tablaAlmacenes.getSelectedRowCount() == 1;
    }

    @Override
    protected void doAction(ActionEvent ae) {
        owner.eliminarAlmacenPredeterminado();
    }

    @Override
    public void update(Observable o, Object o1) {
        // Same check as the selection listener, run when the owner notifies observers.
        setEnabled(checkEnabled());
    }

}
