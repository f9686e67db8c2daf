/*
 * Drop-down Contabilizar action that groups the poliza actions of a PagoPolizaPanel in one menu.
 * It is enabled only when the panel's locked toggle is selected and at least one table row is
 * selected. It recomputes this on table selection changes and on every notification from the
 * panel, to which init subscribes it as an Observer.
 */
package com.belnovio.cofac.cobranza2;

import com.belnovio.common.swing.action.ShowDropDownMenuAction;
import com.belnovio.common.util.ResourceUtils;

import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;

///////////////////////////////////////////////////////////////////////////////
class ContabilizarAction extends ShowDropDownMenuAction implements Observer
{
    final PagoPolizaPanel owner;

    ///////////////////////////////////////////////////////////////////////////
    ContabilizarAction(PagoPolizaPanel owner)
    {
        // owner is set before super() so the overridden init and checkEnabled can read it; each
        // menu entry is built with the same panel.
        this.owner = owner;
        super(new Action[]
                {
                        new CrearPolizaAction2(owner),
                        new CrearPolizaUnificadaAction(owner),
                        new ExportarPolizaAction(owner),
                        null,
                        new ContabilizarPendientesAction(owner),
                        new EliminarPolizaAction(owner),
                        new PolizaTipoAction(owner, false),
                        new PolizaTipoAction(owner, true)
                });
    }

    ///////////////////////////////////////////////////////////////////////////
    @Override
    protected void init()
    {
        putValue(Action.NAME, "Contabilizar");
        putValue(Action.SHORT_DESCRIPTION, "Contabilizar el egreso");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application.png"));
        setEnabled(checkEnabled());
        owner.addObserver(this);
        owner.getTable().getSelectionModel().addListSelectionListener(new ContabilizarSelectionListener(this));
    }

    ///////////////////////////////////////////////////////////////////////////
    @Override
    protected boolean checkEnabled()
    {
        return owner.getLocked().isSelected() && owner.getTable().getSelectedRowCount() > 0;
    }

    ///////////////////////////////////////////////////////////////////////////
    public void update(Observable o, Object arg)
    {
        // Panel notifications carry no data used here; any change just triggers a fresh enabled
        // check.
        setEnabled(checkEnabled());
    }
}
