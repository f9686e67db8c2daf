/*
 * Toolbar action that asks the owning panel to add a category to the company selected in its
 * companies table. The action is enabled only while exactly one company row is selected and that
 * company's id is positive. init computes this state once and then attaches a listener built on
 * this action to the same table's selection model. A click delegates to the panel's addCategory.
 */
package com.belnovio.cofac.Con.actions2;

import com.belnovio.cofac.dto.global.RemotoEmpresaDto;
import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class AddCategoryAction extends DefaultAction {

    final RemotoUsersPanel owner;

    AddCategoryAction(RemotoUsersPanel panel) {
        // init() reads the owner's table, so the owner is set before the superclass constructor runs
        owner = panel;
        super();
    }

    @Override
    public void init() {
        setEnabled(checkEnabled());
        putValue(Action.NAME, "Agregar");
        putValue(Action.SHORT_DESCRIPTION, "Agregar Categoria a la Empresa");
        putValue(Action.SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_add.png"));
        owner.companies.getSelectionModel().addListSelectionListener(new EnableOnSelectionListener3(this));
    }

    @Override
    protected boolean checkEnabled() {
        // Zero or several selected rows disable the action. With one row selected, a company whose
        // id is 0 or negative disables it too.
        if (owner.companies.getSelectedRowCount() == 1) {
            RemotoEmpresaDto dto;
            dto = (RemotoEmpresaDto) owner.companies.getSelectedPojo();
            return dto.getId() > 0;
        }
        return false;
    }

    @Override
    protected void doAction(ActionEvent ae) {
        owner.addCategory();
    }

}
