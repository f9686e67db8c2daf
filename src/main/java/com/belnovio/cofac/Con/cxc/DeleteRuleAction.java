/*
 * Defines an action that asks the owning panel to delete its selected rules. The action starts
 * disabled and is enabled only while the panel's rule table has at least one selected row.
 */
package com.belnovio.cofac.Con.cxc;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class DeleteRuleAction extends DefaultAction {

    final ReglasContabilidadPanel owner;

    DeleteRuleAction(final ReglasContabilidadPanel owner) {
        super();
        this.owner = owner;
    }

    public void init() {
        putValue(NAME, "Eliminar");
        putValue(SHORT_DESCRIPTION, "Eliminar las reglas seleccionadas");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_delete.png"));
        setEnabled(false);
        // This attaches to the table's selection model, so owner.reglasTable must already exist
        // when init runs.
        owner.reglasTable.getSelectionModel().addListSelectionListener(e -> {
            // Events fired while a selection is still changing, such as during a mouse drag, are
            // skipped, so only the final selection updates the state.
            if (!e.getValueIsAdjusting()) {
                setEnabled(checkEnabled());
            }
        });
    }

    protected void doAction(ActionEvent event) {
        owner.eliminarReglasSeleccionadas();
    }

    @Override
    protected boolean checkEnabled() {
        return owner.reglasTable.getSelectedRowCount() > 0;
    }
}
