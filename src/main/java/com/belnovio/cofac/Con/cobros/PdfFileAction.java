/*
 * Swing action that calls deletePdf on EgresosRealizadosPanel for the selected payment. init sets
 * the first enabled state and then registers a PdfFileSelectionListener, which reruns checkEnabled
 * after each settled selection change. The checks run in order, so getSelectedDto is called only
 * when access is allowed and exactly one row is selected.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.PagoRealizadoDto;
import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Deletes the generated PDF of the selected payment.
 */
final class PdfFileAction extends DefaultAction {
    final EgresosRealizadosPanel owner;

    PdfFileAction(EgresosRealizadosPanel owner) {
        this.owner = owner;
    }

    public void init() {
        setEnabled(checkEnabled());
        putValue(Action.NAME, "Eliminar");
        putValue(Action.SHORT_DESCRIPTION, "Elimina el pdf si ya fue generado");
        owner.getTable().getSelectionModel().addListSelectionListener(new PdfFileSelectionListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        if (!owner.getAccessControl().isAllowed()) return false;
        if (owner.getTable().getSelectedRowCount() != 1) return false;
        // A received XML id above zero is what allows deletion. Zero disables the action.
        return (owner.getSelectedDto()).getRecibidoXmlId() > 0;
    }


    protected void doAction(ActionEvent e) {
        owner.deletePdf();
    }
}
