/*
 * "ver detalles" action for a TerminationPayrollDialog. It has no icon or enabled logic of its
 * own, and each run calls the owner's showVacacionesTable.
 */
package com.belnovio.cofac.Con.payroll;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class ShowDetailsAction2
    extends DefaultAction
{
    final TerminationPayrollDialog owner;

    ShowDetailsAction2(TerminationPayrollDialog owner)
    {
        super();
        this.owner = owner;
    }

    @Override
    protected void init()
    {
        this.putValue(NAME, "ver detalles");
        this.putValue(SHORT_DESCRIPTION, "Mostrar detalles de los registros de vacaciones");
    }

    @Override
    protected void doAction(ActionEvent event)
    {
        this.owner.showVacacionesTable();
    }
}
