/*
 * Delete-PDF action for CobroRealizadoEditor that calls deleteCfdiPdf. It is enabled only when
 * access is granted, exactly one row is selected and its emitted XML id is above zero, rechecked
 * on selection changes.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class EliminarPdfAction extends DefaultAction {
    final CobroRealizadoEditor owner;

    EliminarPdfAction(CobroRealizadoEditor owner) {
        this.owner = owner;
        super();
    }

    @Override
    public void init() {
        this.setEnabled(checkEnabled());
        putValue(Action.NAME, "Eliminar");
        putValue(Action.SHORT_DESCRIPTION, "Elimina el pdf si ya fue generado");
        owner.getTable().getSelectionModel().addListSelectionListener(new PolicyActionSelectionListener(this));
    }

    protected boolean checkEnabled() {
        // The row-count test comes before getSelectedDto, so the DTO is read only when exactly one
        // row is selected.
        return owner.getAccessControl().hasAccess()
                && owner.getTable().getSelectedRowCount() == 1
                && owner.getSelectedDto().getEmitidoXmlId() > 0;
    }

    protected void doAction(ActionEvent e) {
        owner.deleteCfdiPdf();
    }
}
