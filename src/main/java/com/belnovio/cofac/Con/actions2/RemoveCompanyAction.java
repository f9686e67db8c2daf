/*
 * Action that calls the owner's removeCompanies; whether it is enabled depends on how many rows of
 * the companies table are selected and, for a single row, on that row's id.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.cofac.dto.global.RemotoEmpresaDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class RemoveCompanyAction extends DefaultAction {

    final RemotoUsersPanel owner;

    RemoveCompanyAction(RemotoUsersPanel owner) {
        this.owner = owner;
    }

    @Override
    public void init() {
        setEnabled(checkEnabled());
        putValue(Action.NAME, "Eliminar");
        putValue(Action.SHORT_DESCRIPTION, "Quitar la Empresa del Usuario Remoto");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_delete.png"));
        owner.companies.getSelectionModel().addListSelectionListener(new SelectionEnablerListener2(this));
    }

    @Override
    protected boolean checkEnabled() {
        if (owner.companies.getSelectedRowCount() == 1) {
            // Converts the view index to a model index, so the DTO looked up is the selected one
            // even when the table is sorted or filtered.
            int row = owner.companies.convertRowIndexToModel(owner.companies.getSelectedRow());
            // A single selected row enables the action only if its DTO id is above zero; for
            // example, a row with id 0 disables it.
            return ((RemotoEmpresaDto) owner.companies.getPojoModel().getPojo(row)).getId() > 0;
        } else {
            // With several rows selected no ids are checked, so any two rows enable the action;
            // with nothing selected the count is 0 and it stays disabled.
            return owner.companies.getSelectedRowCount() > 0;
        }
    }

    @Override
    protected void doAction(ActionEvent e) {
        owner.removeCompanies();
    }
}
