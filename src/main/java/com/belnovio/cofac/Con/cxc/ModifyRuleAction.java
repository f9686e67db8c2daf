/*
 * Defines an action that asks the owning panel to modify the selected rule. The action is enabled
 * only while exactly one table row is selected.
 */
package com.belnovio.cofac.Con.cxc;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class ModifyRuleAction extends DefaultAction {

    final ReglasContabilidadPanel owner;

    ModifyRuleAction(final ReglasContabilidadPanel owner) {
        super();
        this.owner = owner;
    }

    public void init() {
        putValue(NAME, "Modificar");
        putValue(SHORT_DESCRIPTION, "Modificar la regla seleccionada");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_edit.png"));
        setEnabled(false);
        // This reads owner.reglasTable, so the table must already be built when init runs.
        owner.reglasTable.getSelectionModel().addListSelectionListener(e -> {
            // Only settled selection events count, so intermediate states during a drag never
            // toggle the action.
            if (!e.getValueIsAdjusting()) {
                setEnabled(checkEnabled());
            }
        });
    }

    protected void doAction(ActionEvent event) {
        owner.modificarReglaSeleccionada();
    }

    @Override
    protected boolean checkEnabled() {
        // Both zero rows and two or more rows disable the action; for example, selecting three
        // rules turns it off.
        return owner.reglasTable.getSelectedRowCount() == 1;
    }
}
