/*
 * Action that creates a return movement for the selected received CFDIs by calling
 * panel.capturarDevoluciones(). Unlike DescontarAction it accepts several selected rows. Its
 * enabled state is recomputed at start-up, on each panel Observer notification, and on row
 * selection through a DevolverSelectionListener.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.dto.empresa.EgresoDto;
import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

public final class DevolverAction extends LicensedAction implements Observer
{
    final ComprobantesRecibidosPanel panel;

    DevolverAction(ComprobantesRecibidosPanel comprobantesRecibidosPanel1)
    {
        super(comprobantesRecibidosPanel1.getSession().getLicense());
        panel = comprobantesRecibidosPanel1;
    }

    @Override
    public void initialize()
    {
        // The enabled flag is computed before the panel observer is registered, so the button
        // starts in the right state even if no notification arrives.
        setEnabled(isEnabledAfterAction());
        panel.registerObserver(this);
        putValue("Name", "Devolver");
        putValue("ShortDescription", "Genera un movimiento de devoluci\363n del CFDI seleccionado");
        putValue("SmallIcon", ResourceUtils.getImage("com/famfamfam/silk/tab_go.png"));
        panel.addListener("TABLE_ROW_SELECTION", new DevolverSelectionListener(this));
    }

    @Override
    protected void perform(ActionEvent actionevent)
    {
        panel.capturarDevoluciones();
    }

    @Override
    protected boolean isEnabledAfterAction()
    {
        if (!panel.getPermissions().isEditable())
            return false;
        // An empty selection or a missing table disables the action before the loop runs.
        if (panel.getTable() == null || panel.getTable().getSelectedRowCount() <= 0)
            return false;
        EgresoDto egresodto;
        // Every selected DTO must pass, and one failing row disables the whole action. For
        // example, two "egreso" rows where one has a non-null bank status disables it. Any bank
        // status disqualifies a row here, not just the "Descontada" case checked by
        // DescontarAction.
        for (Iterator iterator = panel.getSelectedDtos().iterator(); iterator.hasNext(); )
        {
            egresodto = (EgresoDto) iterator.next();
            if ("Cancelado".equals(egresodto.getStatus()) || egresodto.getStatusBanco() != null || !"egreso".equals(egresodto.getTipoComprobante()))
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public void update(Observable observable, Object obj)
    {
        setEnabled(isEnabledAfterAction());
    }
}
