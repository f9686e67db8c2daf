/*
 * Print action for CobroRealizadoEditor. It comes in an individual or a combined variant, which
 * differ in their name and in the flag passed to printPolizasFor. It is enabled only when at least
 * one row is selected and every selected DTO has a nonzero polizaId.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class ImprimirAction extends DefaultAction {
    boolean individual;
    final CobroRealizadoEditor owner;

    ImprimirAction(CobroRealizadoEditor owner, boolean individual) {
        // super(false) followed by the explicit init() call runs init only after owner and
        // individual are assigned, since init reads both.
        super(false);
        this.owner = owner;
        this.individual = individual;
        init();
    }

    @Override
    protected void init() {
        if (individual) {
            putValue(Action.NAME, "Imprimir Individuales (impresión directa)");
        } else {
            putValue(Action.NAME, "Imprimir");
        }
        putValue(Action.SHORT_DESCRIPTION, "Imprimir pólizas");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/printer.png"));
        this.setEnabled(checkEnabled());
        owner.getTable().getSelectionModel().addListSelectionListener(new PaymentActionSelectionListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        // A single selected DTO with polizaId 0 disables printing for the whole selection. For
        // example, rows with ids 12 and 0 leave the action disabled.
        if (owner.getTable().getSelectedRowCount() > 0) {
            for (Object item : owner.getSelectedDtos()) {
                CobroRealizadoDto dto = (CobroRealizadoDto) item;
                if (dto.getPolizaId() == 0) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public void doAction(ActionEvent e) {
        CobroRealizadoEditor.printPolizasFor(owner, individual);
    }
}
