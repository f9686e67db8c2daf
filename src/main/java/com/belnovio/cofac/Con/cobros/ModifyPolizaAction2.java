/*
 * Opens the póliza of the single selected payment for editing through the panel's editPoliza(),
 * under the session license. initialize() sets the labels and icon and the first enabled state. It
 * then attaches a ModifyPolizaSelectionListener, which checks isEnabledAfterAction() again after
 * each finished selection change.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Modifica la póliza del egreso seleccionado
 */
class ModifyPolizaAction2 extends LicensedAction {

    final EgresosRealizadosPanel controller;

    ModifyPolizaAction2(EgresosRealizadosPanel controller) {
        // the superclass constructor calls initialize(), which needs the controller
        this.controller = controller;
        super(controller.getSession().getLicense());
    }

    @Override
    protected void initialize() {
        putValue(Action.NAME, "Modificar");
        putValue(Action.SHORT_DESCRIPTION, "Modificar la p\u00f3liza del egreso seleccionado");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_edit.png"));
        setEnabled(isEnabledAfterAction());
        controller.getTable().getSelectionModel().addListSelectionListener(new ModifyPolizaSelectionListener(this));
    }

    @Override
    protected boolean isEnabledAfterAction() {
        // Unlike the delete and print actions, this one needs exactly one selected row. Two
        // selected rows disable it even if both have pólizas, and the single row's póliza id must
        // be positive.
        if (controller.getTable().getSelectedRowCount() == 1) {
            PagoRealizadoDto filaLlc = controller.getSelectedDto();
            return filaLlc.getPolizaId() > 0;
        } else {
            return false;
        }
    }

    @Override
    public void perform(ActionEvent e) {
        controller.editPoliza();
    }
}
