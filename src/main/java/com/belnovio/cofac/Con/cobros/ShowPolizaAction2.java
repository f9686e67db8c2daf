/*
 * Shows the póliza of the single selected payment through the panel's showPoliza(). init() sets
 * the labels, icon and first enabled state, and adds a ShowPolizaSelectionListener that reruns
 * checkEnabled() after each finished selection change. Unlike the PDF and partidas actions, it
 * neither consults the panel's access control nor observes the panel.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

class ShowPolizaAction2 extends DefaultAction {

    final EgresosRealizadosPanel controller;

    ShowPolizaAction2(EgresosRealizadosPanel controller) {
        // the superclass constructor calls init(), which needs the controller
        this.controller = controller;
        super();
    }

    @Override
    protected void init() {
        putValue(Action.NAME, "Mostrar");
        putValue(Action.SHORT_DESCRIPTION, "Mostrar la p\u00f3liza del egreso seleccionado");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application.png"));
        setEnabled(checkEnabled());
        controller.getTable().getSelectionModel().addListSelectionListener(new ShowPolizaSelectionListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        // It needs exactly one selected row with a positive póliza id, so no rows or several rows
        // disable it.
        if (controller.getTable().getSelectedRowCount() == 1) {
            PagoRealizadoDto filaLlc = controller.getSelectedDto();
            return filaLlc.getPolizaId() > 0;
        } else {
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void doAction(ActionEvent e) {
        controller.showPoliza();
    }
}
