/*
 * Delete action for the CobroRealizadoEditor. It is enabled only while at least one row is
 * selected and every selected ingreso already has a póliza, it checks this again on each selection
 * change, and it passes the deletion to the editor's deletePolizas.
 */
package com.belnovio.cofac.Con.cobros;

import com.belnovio.cofac.dto.empresa.bancos.CobroRealizadoDto;
import com.belnovio.cofac.ui.LicensedAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

class DeletePolizaAction extends LicensedAction {

    final CobroRealizadoEditor owner;

    DeletePolizaAction(CobroRealizadoEditor owner) {
        super(owner.getSession().getLicense());
        this.owner = owner;
    }

    @Override
    protected void initialize() {
        putValue(NAME, "Eliminar");
        putValue(SHORT_DESCRIPTION, "Elimina la póliza del ingreso seleccionado");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/application_delete.png"));
        // The starting state is computed here because the listener added next reacts only to later
        // selection changes.
        setEnabled(isEnabledAfterAction());
        owner.getTable().getSelectionModel().addListSelectionListener(new EnableOnSelectionListener(this));
    }

    @Override
    protected boolean isEnabledAfterAction() {
        if (owner.getTable().getSelectedRowCount() > 0) {
            for (Object item : owner.getSelectedDtos()) {
                CobroRealizadoDto dto = (CobroRealizadoDto) item;
                // One selected ingreso without a póliza disables the action for the whole
                // selection.
                if (dto.getPolizaId() == 0) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void perform(ActionEvent ae) {
        owner.deletePolizas();
    }
}
