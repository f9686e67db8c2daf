/*
 * Creates a single poliza covering several selected egresos through owner.createUnifiedPoliza. The
 * action is enabled only when two or more rows are selected, no row already has a poliza, and
 * every row's tipoDocumento is CfdiRecibido, Ninguno or CxP. A listener added in init re-checks
 * after each selection change.
 */
package com.belnovio.cofac.cobranza2;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.Action;

///////////////////////////////////////////////////////////////////////////////
class CrearPolizaUnificadaAction extends BaseAction
{
    final PagoPolizaPanel owner;

    ///////////////////////////////////////////////////////////////////////////
    CrearPolizaUnificadaAction(PagoPolizaPanel owner)
    {
        // owner is assigned before super() so the overridden init and checkEnabled can read it.
        this.owner = owner;
        super(owner.getFrame().getWindow());
    }

    ///////////////////////////////////////////////////////////////////////////
    @Override
    protected void init()
    {
        putValue(Action.NAME, "Crear Póliza (Unificada)");
        putValue(Action.SHORT_DESCRIPTION, "Crear una sola póliza de todos los egresos seleccionados");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_add.png"));
        setEnabled(checkEnabled());
        owner.getTable().getSelectionModel().addListSelectionListener(new CrearPolizaUnificadaSelectionListener(this));
    }

    ///////////////////////////////////////////////////////////////////////////
    @Override
    protected boolean checkEnabled()
    {
        // A single selected row never enables the unified action.
        if (owner.getTable().getSelectedRowCount() > 1)
        {
            List<PagoRealizadoDto> selectedCobros = owner.getTable().getSelectedPojos();
            for (PagoRealizadoDto dto : selectedCobros)
                if (dto.getPolizaId() > 0)
                {
                    return false;
                } else
                {
                    // The constant is on the left of equals, so a null tipoDocumento fails the
                    // test and disables the action. Example: two rows, CxP and CfdiRecibido, both
                    // with polizaId 0, give true; any row typed CxC gives false.
                    if (!"CfdiRecibido".equals(dto.getTipoDocumento()) && !"Ninguno".equals(
                            dto.getTipoDocumento()) && !"CxP".equals(dto.getTipoDocumento()))
                        return false;
                }
            return true;
        }
        return false;
    }

    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void doAction(ActionEvent e)
    {
        owner.createUnifiedPoliza();
    }
}
