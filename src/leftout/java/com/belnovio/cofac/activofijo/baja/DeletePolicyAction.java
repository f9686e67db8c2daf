/*
 * Action labelled "Eliminar Póliza" that calls panel.deletePolicy(); it is enabled only with write
 * permission, an existing table, exactly one selected row, and a positive polizaBajaId on that
 * row's ActivoFijoDto.
 */
package com.belnovio.cofac.activofijo.baja;

import com.belnovio.cofac.dto.empresa.contabilidad.ActivoFijoDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

class DeletePolicyAction extends DefaultAction {

    final ActivoFijoPanel panel;

    DeletePolicyAction(ActivoFijoPanel panel) {
        this.panel = panel;
        super();
    }

    @Override
    protected void init() {
        // The enabled state is read from the current selection before the row-selection listener
        // below is attached, so a panel with no table or no single selected row starts disabled.
        setEnabled(checkEnabled());

        putValue(NAME, "Eliminar Póliza");
        putValue(SHORT_DESCRIPTION, "Eliminar póliza contable de la baja del activo");

        putValue(SMALL_ICON, ResourceUtils
            .getImage("com/famfamfam/silk/application_delete.png"));

        panel.addTableListener("TABLE_ROW_SELECTION", new DeletePolicySelectionListener(this));
    }

    @Override
    public void doAction(ActionEvent evt) {
        panel.deletePolicy();
    }

    @Override
    protected boolean checkEnabled() {
        if (!panel.getPermissions().canWrite())
            return false;
        if (panel.getTable() == null)
            return false;
        if (panel.getTable().getSelectedRowCount() != 1)
            return false;

        final ActivoFijoDto pojo;
        pojo = (ActivoFijoDto) panel.getTable().getSelectedPojo();

        return pojo.getPolizaBajaId() > 0;
    }

}
