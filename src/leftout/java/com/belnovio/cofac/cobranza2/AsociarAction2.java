/*
 * Toolbar action that links one selected payment made with one selected movement row of
 * ConciliarRepsRecibidos, handing the work to owner.associateSelected. It is enabled only while
 * exactly one row is selected in each table, neither row is already associated, and both rows have
 * the same beneficiary. init registers listeners on the selection models of both tables.
 */
package com.belnovio.cofac.cobranza2;

import com.belnovio.cofac.dto.empresa.bancos.support.CobroPagoConciliador;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

///////////////////////////////////////////////////////////////////////////////
class AsociarAction2 extends DefaultAction
{
    final ConciliarRepsRecibidos owner;

    ///////////////////////////////////////////////////////////////////////////
    AsociarAction2(ConciliarRepsRecibidos owner)
    {
        // owner is assigned before super() so that it is already set for init and checkEnabled if
        // the superclass constructor invokes them.
        this.owner = owner;
        super();
    }

    ///////////////////////////////////////////////////////////////////////////
    @Override
    protected void init()
    {
        putValue(Action.NAME, "Asociar");
        putValue(Action.SHORT_DESCRIPTION,
                 "Realizar asociación o conciliación entre el pago realizado por la empresa y un pago emitido en un CFDI");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/database_refresh.png"));
        setEnabled(checkEnabled());
        owner.pagosRealizadosTable.getSelectionModel().addListSelectionListener(new SelectionEnabledListener(this));
        owner.movimientosTable.getSelectionModel().addListSelectionListener(new ViewCalculationAction(this));
    }

    ///////////////////////////////////////////////////////////////////////////
    @Override
    protected boolean checkEnabled()
    {
        // Example: one pago and one movimiento selected, both unassociated, with equal
        // beneficiaries gives true; any other selection count, such as two pagos, gives false.
        if (owner.pagosRealizadosTable.getSelectedRowCount() == 1 && owner.movimientosTable.getSelectedRowCount() == 1)
        {
            CobroPagoConciliador conciliador = (CobroPagoConciliador) owner.pagosRealizadosTable.getSelectedPojo();
            CobroPagoConciliador conciliador2 = (CobroPagoConciliador) owner.movimientosTable.getSelectedPojo();
            return !conciliador.isAsociado() && !conciliador2.isAsociado() && conciliador.getBeneficiario().equals(
                    conciliador2.getBeneficiario());

        } else
        {
            return false;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    public void doAction(ActionEvent e)
    {
        owner.associateSelected();
    }
}
