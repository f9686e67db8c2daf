/*
 * Licensed Swing action that exports the owning panel's calculation to a spreadsheet through
 * exportExcel. It is enabled only while the panel's session is active and its rows list is
 * non-empty. It starts with that state and registers as an observer so each panel notification
 * recomputes it. It also gives the panel a listener for "DiotGenerada" events.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class ExportExcelAction2 extends LicensedAction implements Observer
{
	final DiotReportPanel owner;

    ExportExcelAction2(final DiotReportPanel owner)
    {
    	super(owner.getContext().getLicense());
        this.owner=owner;
    }

    @Override
    public void initialize()
    {
        this.setEnabled(isEnabledAfterAction());
        this.owner.registerObserver(this);
        this.putValue(Action.NAME,"Exportar");
        this.putValue(Action.SHORT_DESCRIPTION,"Exportar a excel el c\u00e1lculo");
        this.putValue(Action.SMALL_ICON,ResourceUtils.getImage("org/freedesktop/tango/16x16/mimetypes/x-office-spreadsheet.png"));
        this.owner.addListener("DiotGenerada", new PrnEnabledListener(this));
    }

    @Override
    protected void perform(final ActionEvent evt)
    {
        this.owner.exportExcel();
    }

    @Override
    protected boolean isEnabledAfterAction()
    {
        // Zero rows disables the action, so an empty spreadsheet export is never offered.
        return true && this. owner.getSession().isActive() && this.owner.rows.size() >0;
    }

    @Override
    public void update(final Observable observable, final Object obj)
    {
        this.setEnabled(isEnabledAfterAction());
    }

}
