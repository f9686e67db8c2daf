package com.belnovio.cofac.Con.actions3;

import com.belnovio.cofac.dto.empresa.IngresoDto;
import com.belnovio.cofac.dto.global.LicenciaDto;
import com.belnovio.cofac.ui.LicensedAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Action for creating a single collection for all the selected invoices.
 */
class SingleCollectAction extends LicensedAction
{
    final IngresosEmitidosPanel owner;

    /**
     * Owner is assigned before super() so initialize() can use it if the base constructor calls
     * it.
     */
    SingleCollectAction(final IngresosEmitidosPanel owner, final LicenciaDto flag)
    {
        this.owner = owner;
        super(flag);
    }

    /**
     * @see com.belnovio.cofac.ui.LicensedAction#initialize()
     */
    @Override
    protected void initialize()
    {
        this.putValue(Action.NAME, "Realizar Cobro Único de los CFDI's");
        this.putValue(Action.SHORT_DESCRIPTION, "Realizar un solo cobro de todos los CFDI's seleccionados");
        // Add listeners.
        this.owner.addListener("TABLE_ROW_SELECTION", new CredentialsEnabledListener(this));
    }

    /**
     * @see com.belnovio.cofac.ui.LicensedAction#isEnabledAfterAction()
     */
    @Override
    protected boolean isEnabledAfterAction()
    {
        boolean enabled = false;
        // Requires more than one row; a single selection leaves it disabled because this action
        // merges several CFDIs into one collection.
        if(this.owner.getSession().isActive() && this.owner.getTable() != null && this.owner.getTable().getSelectedRowCount() > 1)
        {
            enabled = true;
            for(IngresoDto dto : this.owner.getSelectedDtos())
            {
                // Every row must be an "ingreso" with no bank status; one exception disables the
                // whole action.
                if(dto.getStatusBanco() != null || !"ingreso".equals(dto.getTipoComprobante()))
                {
                    enabled = false;
                    break;
                }
            }
        }
        return enabled;
    }

    /**
     * @see com.belnovio.cofac.ui.LicensedAction#perform(ActionEvent)
     */
    @Override
    public void perform(ActionEvent e)
    {
        this.owner.cobroUnico();
    }
}
