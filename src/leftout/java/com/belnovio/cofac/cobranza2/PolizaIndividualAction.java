/*
 * Creates one poliza per selected cobro of a CobroPanel by calling owner.generatePolizas. It is
 * enabled only when at least one row is selected and no selected CobroRealizadoDto already has a
 * poliza. The listener registered in init keeps that state current as the selection changes.
 */
package com.belnovio.cofac.cobranza2;

import com.belnovio.cofac.accountpicker.BaseAction;
import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.Action;

///////////////////////////////////////////////////////////////////////////////
class PolizaIndividualAction extends BaseAction
{
    final CobroPanel owner;

    ///////////////////////////////////////////////////////////////////////////
    PolizaIndividualAction(CobroPanel owner)
    {
        // owner is assigned before super() so the overridden init and checkEnabled can read it;
        // the superclass gets the panel's window.
        this.owner = owner;
        super(owner.getFrame().getWindow());
    }

    ///////////////////////////////////////////////////////////////////////////
    @Override
    protected void init()
    {
        putValue(Action.NAME, "Crear Pólizas (Individual)");
        putValue(Action.SHORT_DESCRIPTION, "Crear una póliza por cada cobro seleccionado");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_add.png"));
        setEnabled(checkEnabled());
        owner.getTable().getSelectionModel().addListSelectionListener(new PolizaIndividualSelectionListener(this));
    }

    ///////////////////////////////////////////////////////////////////////////
    @Override
    protected boolean checkEnabled()
    {
        if (owner.getTable().getSelectedRowCount() > 0)
        {
            List<CobroRealizadoDto> selectedCobros = owner.getTable().getSelectedPojos();
            // A single cobro with polizaId above zero disables the whole action; for example, ids
            // 0, 0 and 9 give false.
            for (CobroRealizadoDto dto : selectedCobros)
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
        owner.generatePolizas();
    }
}
