/*
 * Defines the action that cancels the salary changes selected in a SalaryChangeReport table,
 * handing the work to the report's cancelSelectedChanges. Its enabled state is recomputed on two
 * paths, as an Observer of the report and through a listener on the report's TABLE_ROW_SELECTION
 * property, and both paths call checkEnabled.
 */
package com.belnovio.cofac.nomina.ui;

import com.belnovio.common.util.ResourceUtils;
import com.belnovio.cofac.accountpicker.BaseAction;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

/**
 * Cancela los cambios de salario seleccionados.
 *
 */
final class CancelSalaryChangeAction extends BaseAction implements Observer
{
    final SalaryChangeReport owner;

    CancelSalaryChangeAction(SalaryChangeReport owner)
    {
        // The base action takes the application's session, so the report must already return an
        // application when this is constructed.
        super(owner.getApplication().getSession());
        this.owner = owner;
    }

    @Override
    protected void configure()
    {
        setEnabled(checkEnabled());
        owner.registerObserver(this);
        putValue(Action.NAME, "Cancelar");
        putValue(Action.SHORT_DESCRIPTION, "Cancelar cambio de salario");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/calendar_delete.png"));
        owner.addPropertyListener("TABLE_ROW_SELECTION", new CancelEnablementListener(this));
    }

    /**
     * Habilitado si:
     *
     * - El contexto está activo. - Hay una selección de filas en la tabla.
     */
    @Override
    protected boolean checkEnabled()
    {
        // The null check on the table comes first, so no selection count is read before the table
        // exists.
        return owner.getContext().isActive() && owner.getTable() != null && owner.getTable().getSelectedRowCount() > 0;
    }

    @Override
    protected void doAction(ActionEvent ae)
    {
        owner.cancelSelectedChanges();
    }

    @Override
    public void update(Observable o, Object o1)
    {
        setEnabled(checkEnabled());
    }
}
