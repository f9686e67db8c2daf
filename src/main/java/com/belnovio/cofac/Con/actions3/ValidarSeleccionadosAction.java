/*
 * Action that calls panel.pendingFeature(true) for the selected withholding-payment CFDIs. Its
 * enabled state is set in init() and refreshed through a ValidateRefreshListener on
 * TABLE_ROW_SELECTION.
 */
package com.belnovio.cofac.Con.actions3;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class ValidarSeleccionadosAction extends DefaultAction
{
    final RetencionPagoEmitidasPanel panel;

    ValidarSeleccionadosAction(RetencionPagoEmitidasPanel retencionPagoEmitidasPanel1)
    {
        panel = retencionPagoEmitidasPanel1;
    }

    public void init()
    {
        setEnabled(checkEnabled());
        putValue("Name", "Validar solo CFDI's Seleccionados");
        putValue("ShortDescription", "Validar los CFDI's seleccionados");
        panel.addListener("TABLE_ROW_SELECTION", new ValidateRefreshListener(this));
    }

    protected void doAction(ActionEvent actionevent)
    {
        panel.pendingFeature(true);
    }

    @Override
    protected boolean checkEnabled()
    {
        
        // Needs edit permission, an existing table and at least one selected row; zero rows
        // disables it.
        return panel.getPermissions().isEditable() &&
                panel.getTable() != null && 
                panel.getTable().getSelectedRowCount() > 0;
    }
}
