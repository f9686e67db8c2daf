/*
 * Creates polizas for the selected egresos of a PagoPolizaPanel by calling owner.generarPolizas.
 * It is enabled only while at least one row is selected and none of the selected PagoRealizadoDto
 * already has a poliza. A selection listener registered in init recomputes that state after each
 * change.
 */
package com.belnovio.cofac.cobranza2;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.Action;

///////////////////////////////////////////////////////////////////////////////
class CrearPolizaAction2 extends BaseAction
{
    final PagoPolizaPanel owner;

    ///////////////////////////////////////////////////////////////////////////
    CrearPolizaAction2(PagoPolizaPanel owner)
    {
        // The field is set before super() so init and checkEnabled can use owner; the superclass
        // receives the panel's window.
        this.owner = owner;
        super(owner.getFrame().getWindow());
    }

    ///////////////////////////////////////////////////////////////////////////
    @Override
    protected void init()
    {
        putValue(Action.NAME, "Crear Póliza");
        putValue(Action.SHORT_DESCRIPTION, "Crear póliza del egreso seleccionado");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_add.png"));
        setEnabled(checkEnabled());
        owner.getTable().getSelectionModel().addListSelectionListener(new CrearPolizaSelectionListener(this));
    }

    ///////////////////////////////////////////////////////////////////////////
    @Override
    protected boolean checkEnabled()
    {
        if (owner.getTable().getSelectedRowCount() > 0)
        {
            List<PagoRealizadoDto> selectedPagos = owner.getTable().getSelectedPojos();
            // A polizaId above zero marks an egreso that already has a poliza. For example, ids 0
            // and 0 enable the action, while 0 and 17 disable it.
            for (PagoRealizadoDto dto : selectedPagos)
                if (dto.getPolizaId() > 0)
                    return false;
            return true;
        }
        return false;
    }

    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void doAction(ActionEvent e)
    {
        owner.generarPolizas();
    }
}
