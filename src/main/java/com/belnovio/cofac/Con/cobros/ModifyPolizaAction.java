/*
 * Edit action for the selected ingresos in CobroRealizadoEditor. It is enabled when the context is
 * available, the table exists and a row is selected, and it is refreshed both by the editor's
 * observer notifications and by TABLE_ROW_SELECTION events. One selected row is opened the same
 * way as a double-click; several rows go to editCobros.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

/**
 * Acción para modificar los ingresos realizados seleccionados.
 */
public class ModifyPolizaAction extends DefaultAction implements Observer {

    final CobroRealizadoEditor owner;

    protected ModifyPolizaAction(com.belnovio.cofac.Con.cobros.CobroRealizadoEditor owner) {
        super();
        this.owner = owner;
    }

    @Override
    protected void init() {
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(NAME, "Modificar");
        putValue(SHORT_DESCRIPTION, "Modificar los ingresos realizado seleccionados");
        putValue(SMALL_ICON, owner.getEditIcon());
        owner.addListener("TABLE_ROW_SELECTION", new EnabledOnChangeListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        // The table null check lets the action be set up before the editor's table exists; in that
        // case it starts disabled until a later update.
        return owner.getContext().isAvailable() && owner.getTable() != null && owner.getTable().getSelectedRowCount() > 0;
    }

    @Override
    protected void doAction(ActionEvent ae) {
        if (owner.getTable().getSelectedRowCount() == 1) {
            owner.onDoubleClick();
        } else {
            owner.editCobros();
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        setEnabled(checkEnabled());
    }
}
