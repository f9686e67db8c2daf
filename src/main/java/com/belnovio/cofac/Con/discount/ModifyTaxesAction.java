/*
 * "Modificar Impuestos" action that opens tax amount editing in RealizarCobroDialog; its enabled
 * state follows the selection in the dialog's taxes table.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public final class ModifyTaxesAction extends DefaultAction {

    final RealizarCobroDialog owner;

    protected ModifyTaxesAction(RealizarCobroDialog owner) {
        this.owner = owner;
    }

    public void init() {
        putValue(NAME, "Modificar Impuestos");
        putValue(SHORT_DESCRIPTION, "Modificar los importes que aplican para impuestos");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_edit.png"));
        // The state is set once at setup and then kept current by the selection listener on the
        // table's selection model.
        setEnabled(checkEnabled());

        owner.impuestosTable.getSelectionModel().addListSelectionListener(new SelectionEnabledListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        // Exactly one selected row is required, so an empty selection or a selection of two or
        // more rows disables editing.
        return owner.impuestosTable.getSelectedRowCount() == 1;
    }

    protected void doAction(ActionEvent e) {
        owner.editImpuestos();
    }
}
