/*
 * Swing action labelled "Agregar" with a user-add icon and tooltip; when fired it ignores the
 * event and calls agregarEmpleado on the owning PtuCalculoDialog.
 */
package com.belnovio.cofac.nomina.isr.ajuste;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class AddEmployeeAction
    extends DefaultAction
{

    final PtuCalculoDialog owner;

    AddEmployeeAction(PtuCalculoDialog owner)
    {
        super();
        this.owner = owner;
    }

    /**
     * Sets only display values (name, tooltip, icon); it does not read the owner field.
     */
    protected void init()
    {
        this.putValue(DefaultAction.NAME, "Agregar");
        this.putValue(DefaultAction.SHORT_DESCRIPTION, "Agregar nuevo empleado para recibir PTU");
        this.putValue(DefaultAction.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/user_add.png"));
    }

    protected void doAction(ActionEvent e)
    {
        // This action keeps no state besides the owner reference, so all work happens in that
        // dialog.
        this.owner.agregarEmpleado();
    }
}
