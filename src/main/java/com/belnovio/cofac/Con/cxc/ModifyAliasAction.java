/*
 * Button action that edits the alias list of one tax row in TaxConfigPanel. It is enabled only
 * while exactly one row is selected, and it hands the editing to editAliases.
 */
package com.belnovio.cofac.Con.cxc;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public class ModifyAliasAction extends DefaultAction {

    protected void init() {
        setEnabled(checkEnabled());
        putValue(NAME, "Modificar");
        putValue(SHORT_DESCRIPTION, "Asignar la lista de alias para el impuesto seleccionado");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_edit.png"));
        // The listener ignores adjusting events, so enabled state is recomputed once for each
        // completed selection change, not on every drag step.
        owner.table.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting())
                setEnabled(checkEnabled());
        });
    }

    @Override
    protected boolean checkEnabled() {
        // Zero or several selected rows disable the action, which lets editAliases rely on
        // getSelectedPojo returning a single row.
        return owner.table.getSelectedRowCount() == 1;
    }

    protected void doAction(ActionEvent evt) {
        owner.editAliases();
    }

    protected ModifyAliasAction(TaxConfigPanel owner1) {
        // init reads owner.table, so owner is assigned before super() in case the base constructor
        // calls init.
        owner = owner1;
        super();
    }

    final TaxConfigPanel owner;
}
