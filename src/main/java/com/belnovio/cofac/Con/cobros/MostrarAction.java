/*
 * Show action for CobroRealizadoEditor that opens the CFDI PDF through openCfdiPdf. It is enabled
 * only when access is granted, exactly one row is selected and that row's emitted id is above
 * zero.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class MostrarAction extends DefaultAction {
    final CobroRealizadoEditor owner;

    MostrarAction(CobroRealizadoEditor owner) {
        // owner is assigned before super() runs, so the field is already set if the superclass
        // constructor calls init.
        this.owner = owner;
        super();
    }

    @Override
    public void init() {
        this.setEnabled(checkEnabled());
        putValue(Action.NAME, "Mostrar");
        putValue(Action.SHORT_DESCRIPTION, "Mostrar una previsualización del CFDI si no ha sido timbrado o mostrar el archivo PDF del CFDI");
        owner.getTable().getSelectionModel().addListSelectionListener(new ReceiptActionSelectionListener(this));
    }

    protected boolean checkEnabled() {
        // The single-row test runs before getSelectedDto, so the DTO is read only for a one-row
        // selection. An emitidoId of 0 keeps the action disabled.
        return owner.getAccessControl().hasAccess()
                && owner.getTable().getSelectedRowCount() == 1
                && owner.getSelectedDto().getEmitidoId() > 0;
    }

    protected void doAction(ActionEvent e) {
        owner.openCfdiPdf();
    }
}
