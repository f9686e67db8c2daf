/*
 * Provides the action that starts editing the service order selected in the owning panel's table.
 * It is enabled only when the user may write, exactly one row is selected, and that order's status
 * is "Abierta". init() registers the action with the owner and also adds a row-selection listener.
 * Both paths recompute the state, so the button follows both the selection and the status.
 */
package com.belnovio.cofac.sales.con;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.cofac.dto.empresa.ventas.OrdenServicioDto;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Clase la cual edita una orden de servicio.
 */
public class EditServiceOrderAction extends BaseAction implements Observer {

    final ServiceOrderPanel owner;

    public EditServiceOrderAction(ServiceOrderPanel parent) {
        owner = parent;
        // The field is assigned before super(...), so it is already available while the superclass
        // is constructed.
        super(parent.getEnvironment().getContext());
    }

    @Override
    protected void init() {
        setEnabled(checkEnabled());
        owner.registerObserver(this);

        putValue(Action.NAME, "Modificar");
        putValue(Action.SHORT_DESCRIPTION, "Modificar información de la orden de servicio seleccionada");
        putValue(Action.SMALL_ICON, owner.getIcon());

        owner.addSelectionListener("TABLE_ROW_SELECTION", new EditSelectionListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        // The conditions are evaluated in order, so getSelectedItem() is reached only after a
        // non-null table with exactly one selected row. The selected item is cast to
        // OrdenServicioDto. Calling equals on the constant means a null status disables the action
        // instead of throwing.
        return owner.getAccess().canWrite() && null != owner.getTable()
                && owner.getTable().getSelectedRowCount() == 1
                && "Abierta".equals(((OrdenServicioDto)owner.getSelectedItem()).getStatus());
    }

    @Override
    protected void doAction(ActionEvent e) {
        owner.onEdit();
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
