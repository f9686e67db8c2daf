/*
 * The ">>" action in the transfer dialog that moves the selected accounting entries from the
 * origin table to the destination account through trasladarAlDestino(). It is enabled only while
 * the origin table has at least one selected row. init() computes the first state and attaches a
 * SelectionEnableListener, built with this action, to that table's selection model.
 */
package com.belnovio.cofac.Con.Polizas.actions;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class MoverAsientosAction extends DefaultAction {

    final TraspasarDialog movimientosPanel;

    MoverAsientosAction(TraspasarDialog movimientosPanel) {
        // Se asigna antes de super() porque init() usa la tabla de origen
        this.movimientosPanel = movimientosPanel;
        super();
    }

    @Override
    protected void init() {
        putValue(Action.NAME, ">>");
        putValue(Action.SHORT_DESCRIPTION, "Mover asientos contables hacia la cuenta destino");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_side_expand.png"));
        setEnabled(checkEnabled());
        movimientosPanel.movimientosOrigenTable.getSelectionModel().addListSelectionListener(new SelectionEnableListener(this));
    }

    @Override
    public boolean checkEnabled() {
        return movimientosPanel.movimientosOrigenTable.getSelectedRowCount() > 0;
    }

    @Override
    public void doAction(ActionEvent e) {
        movimientosPanel.trasladarAlDestino();
    }

}
