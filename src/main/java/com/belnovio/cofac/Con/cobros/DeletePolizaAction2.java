/*
 * Deletes the pólizas of the selected payment rows in an EgresosRealizadosPanel under the
 * session's license. initialize() sets the name, tooltip and icon and computes the first enabled
 * state. It also registers a DeletePolizaSelectionListener, so isEnabledAfterAction() is checked
 * again whenever the table selection settles. perform() hands the actual deletion to the panel's
 * deletePolizas().
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Iterator;

import javax.swing.Action;

/**
 * Elimina la póliza del egreso seleccionado
 */
class DeletePolizaAction2 extends LicensedAction {

    final EgresosRealizadosPanel controller;

    DeletePolizaAction2(EgresosRealizadosPanel controller) {
        // the superclass constructor calls initialize(), which needs the controller
        this.controller = controller;
        super(controller.getSession().getLicense());
    }

    @Override
    protected void initialize() {
        putValue(Action.NAME, "Eliminar");
        putValue(Action.SHORT_DESCRIPTION, "Elimina la p\u00f3liza del egreso seleccionado");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_delete.png"));
        setEnabled(isEnabledAfterAction());
        controller.getTable().getSelectionModel().addListSelectionListener(new DeletePolizaSelectionListener(this));
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // The action is enabled only when at least one row is selected and every selected payment
        // has a nonzero póliza id. One row with id 0 among several disables it, and so does an
        // empty selection.
        if (controller.getTable().getSelectedRowCount() > 0) {
            for (Iterator iterator = controller.getSelectedDtos().iterator(); iterator.hasNext();) {
                PagoRealizadoDto filaLlc = (PagoRealizadoDto) iterator.next();
                if (filaLlc.getPolizaId() == 0) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void perform(ActionEvent e) {
        controller.deletePolizas();
    }
}
