/*
 * Swing action that opens the owning panel's quantity editor for goods. It starts disabled and, on
 * each settled selection change in the goods table, is enabled only when exactly one row is
 * selected, so editCantidades always runs with a single selected row.
 */
package com.belnovio.cofac.Con.Transporte;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class EditQuantitiesAction extends DefaultAction {
    final CartaPorteMercanciasPanel owner;

    EditQuantitiesAction(CartaPorteMercanciasPanel owner) {
        this.owner = owner;
    }

    public void init() {
        putValue(NAME, "Cantidades");
        putValue(SHORT_DESCRIPTION, "Modificar las cantidades ditribuidas en los diferentes destinos");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/sum.png"));

        setEnabled(false);

        owner.mercanciasTable.getSelectionModel().addListSelectionListener(
            event -> {
                // Ignoring the adjusting events avoids toggling the action repeatedly while a drag
                // selection is still changing.
                if (!event.getValueIsAdjusting()) {
                    setEnabled(checkEnabled());
                }
            });
    }

    @Override
    protected boolean checkEnabled() {
        return owner.mercanciasTable.getSelectedRowCount() == 1;
    }

    protected void doAction(ActionEvent event) {
        owner.editCantidades();
    }
}
