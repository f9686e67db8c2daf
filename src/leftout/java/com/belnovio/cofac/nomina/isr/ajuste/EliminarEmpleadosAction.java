/*
 * Swing action that removes the employees selected in PtuCalculoDialog's table by calling
 * eliminarEmpleados(). It is enabled only with a selection, and init() adds a RowColorer to that
 * table's selection model.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class EliminarEmpleadosAction extends DefaultAction {

    final PtuCalculoDialog dialog;

    EliminarEmpleadosAction(PtuCalculoDialog dlg) {
        // asignado antes de super() para que init() ya disponga de el
        this.dialog = dlg;
        super();
    }

    @Override
    protected void init() {
        putValue(NAME, "Eliminar");
        putValue(SHORT_DESCRIPTION, "Eliminar el/los empleado/s de la identificación realizada");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/user_delete.png"));
        // Sets the initial enabled state from the current selection, which is why dialog must
        // already be assigned.
        setEnabled(checkEnabled());
        dialog.getTabla().getSelectionModel().addListSelectionListener(new RowColorer(this));
    }

    @Override
    protected boolean checkEnabled() {
        // True for one or more selected rows; zero selected rows disables the action.
        return dialog.getTabla().getSelectedRowCount() > 0;
    }

    @Override
    protected void doAction(ActionEvent e) {
        dialog.eliminarEmpleados();
    }
}
