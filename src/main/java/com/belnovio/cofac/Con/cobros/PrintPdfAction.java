package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Manda a imprimir los archivos PDF seleccionados; requiere permiso y un único pago con documento recibido
 **/
final class PrintPdfAction extends DefaultAction {

    final EgresosRealizadosPanel controller;

    PrintPdfAction(EgresosRealizadosPanel bloqueoMesesPanel) {
        // the superclass constructor calls init(), which needs the controller
        this.controller = bloqueoMesesPanel;
        super();
    }

    public void init() {
        // Evaluated once at construction; later changes come only from the selection listener, so
        // a change in permission shows only on the next selection change.
        setEnabled(checkEnabled());
        putValue(Action.NAME, "Imprimir");
        putValue(Action.SHORT_DESCRIPTION, "Manda a imprimir los archivos PDF seleccionados");
        controller.getTable().getSelectionModel().addListSelectionListener(new PrintPdfSelectionListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        // Requires permission, exactly one selected row, and a received document id above zero;
        // the cast expects table rows to be PagoRealizadoDto.
        return controller.getAccessControl().isAllowed() && controller.getTable().getSelectedRowCount() == 1 && controller.getSelectedDto().getRecibidoId() > 0;
    }

    /**
     * {@inheritDoc}
     */
    protected void doAction(ActionEvent e) {
        controller.printPdfs();
    }
}
