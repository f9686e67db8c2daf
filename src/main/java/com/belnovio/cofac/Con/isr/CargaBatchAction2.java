/*
 * Licensed Swing action labelled "Carga Batch" that asks its owning report panel to export the
 * batch-load file. It is enabled only while the panel's session is active and the panel has at
 * least one provider. It registers itself as an observer of the panel, and each notification
 * recomputes that state; it also gives the panel a listener for "DiotGenerada" events.
 */
package com.belnovio.cofac.Con.isr;

import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

final class CargaBatchAction2 extends LicensedAction implements Observer
{
	final DiotReportPanel2 owner;

    CargaBatchAction2(final DiotReportPanel2 owner)
    {
    	super(owner.getContext().getLicense());
        this.owner=owner;
    }

    @Override
    public void initialize()
    {
        // The state is set before registering so the button matches the panel's current session
        // and provider count even before any notification arrives.
        this.setEnabled(isEnabledAfterAction());
        this.owner.registerObserver(this);
        this.putValue(Action.NAME,"Carga Batch");
        this.putValue(Action.SHORT_DESCRIPTION,"Exportar en formato para la carga batch");
        this.putValue(Action.SMALL_ICON,ResourceUtils.getImage("com/famfamfam/silk/disk.png"));
        this.owner.addListener("DiotGenerada", new DiotEnabledListener(this));
    }

    @Override
    protected void perform(final ActionEvent evt)
    {
        this.owner.exportBatchFile();
    }

    @Override
    protected boolean isEnabledAfterAction()
    {
        // An empty provider list disables the action, so a batch export is never offered with
        // nothing to export.
        return true && this. owner.getSession().isActive() && this.owner.providers.size()>0;
    }

    @Override
    public void update(final Observable observable, final Object obj)
    {
        this.setEnabled(isEnabledAfterAction());
    }

}
