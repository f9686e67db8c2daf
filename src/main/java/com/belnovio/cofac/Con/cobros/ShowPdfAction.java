package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Muestra el CFDI del pago seleccionado; requiere permiso y un único pago con documento recibido
 **/
final class ShowPdfAction extends DefaultAction {

    final EgresosRealizadosPanel controller;

    ShowPdfAction(EgresosRealizadosPanel bloqueoMesesPanel) {
        // the superclass constructor calls init(), which needs the controller
        this.controller = bloqueoMesesPanel;
        super();
    }

    public void init() {
        // Evaluated once at construction; later changes come only from the selection listener, so
        // a change in permission shows only on the next selection change.
        setEnabled(checkEnabled());
        putValue(Action.NAME, "Mostrar");
        putValue(Action.SHORT_DESCRIPTION, "Mostrar una previsualizaci\u00f3n del CFDI si no ha sido timbrado o mostrar el archivo PDF del CFDI");
        controller.getTable().getSelectionModel().addListSelectionListener(new ShowPdfSelectionListener(this));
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
        controller.openPdf();
    }
}
