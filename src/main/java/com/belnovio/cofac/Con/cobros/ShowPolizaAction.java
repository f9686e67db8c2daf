/*
 * Show action for the CobroRealizadoEditor. It is enabled only when exactly one ingreso is
 * selected and that ingreso's polizaId is positive, it checks this again on each selection change,
 * and it passes the display to the editor's showPoliza.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

/**
 * Acción que te permite mostrar la póliza relacionada con el ingreso en sistema
 * seleccionado.
 */
class ShowPolizaAction extends DefaultAction {

    final CobroRealizadoEditor owner;

    ShowPolizaAction(CobroRealizadoEditor owner) {
        super();
        this.owner = owner;
    }

    @Override
    protected void init() {
        putValue(NAME, "Mostrar");
        putValue(SHORT_DESCRIPTION, "Mostrar la póliza del ingreso seleccionado");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application.png"));
        // The starting state is set before the selection listener is registered, because the
        // listener reacts only to later changes.
        setEnabled(checkEnabled());
        owner.getTable().getSelectionModel().addListSelectionListener(new CheckEnabledOnSelectionListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        // Selecting no rows or several rows disables the action, so showPoliza runs only for one
        // row whose póliza exists.
        if (owner.getTable().getSelectedRowCount() == 1) {
            CobroRealizadoDto real = owner.getSelectedDto();
            return real.getPolizaId() > 0;
        } else {
            return false;
        }
    }

    @Override
    public void doAction(ActionEvent ae) {
        owner.showPoliza();
    }
}
