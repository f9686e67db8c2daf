/*
 * Defines the action that adds or schedules a new salary change by calling the
 * SalaryChangeReport's addSalaryChange. Like the cancel action, it recomputes its enabled state
 * both as an Observer of the report and from a TABLE_ROW_SELECTION listener, although its own
 * condition does not depend on the selection.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.common.util.ResourceUtils;
import com.belnovio.cofac.accountpicker.BaseAction;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class ScheduleSalaryChangeAction extends BaseAction implements Observer
{
    final SalaryChangeReport owner;

    ScheduleSalaryChangeAction(SalaryChangeReport owner)
    {
        super(owner.getApplication().getSession());
        this.owner = owner;
    }

    @Override
    protected void configure()
    {
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(Action.NAME, "Programar");
        putValue(Action.SHORT_DESCRIPTION, "Agregar/Programar nuevo cambio de salario");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/calendar_add.png"));
        owner.addPropertyListener("TABLE_ROW_SELECTION", new ScheduleEnablementListener(this));
    }

    /**
     * Habilitado sólo si:
     *
     * El contexto está activo y la tabla existe
     */
    @Override
    protected boolean checkEnabled()
    {
        // Unlike cancelling, no selected row is needed, only an active context and an existing
        // table.
        return owner.getContext().isActive() && owner.getTable() != null;
    }

    @Override
    protected void doAction(ActionEvent ae)
    {
        owner.addSalaryChange();
    }

    @Override
    public void update(Observable o, Object o1)
    {
        setEnabled(checkEnabled());
    }
}
