/*
 * Action that opens the panel's editor for how a good's quantities are split across destinations,
 * through editarCantidades. It starts disabled and follows the goods table selection.
 */
package com.belnovio.cofac.cartaporte.transporte;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class QuantitiesAction extends DefaultAction {
    final CartaPorteEditorPanel panel;

    QuantitiesAction(CartaPorteEditorPanel panel) {
        this.panel = panel;
    }

    @Override
    public void init() {
        putValue(NAME, "Cantidades");
        putValue(SHORT_DESCRIPTION, "Modificar las cantidades ditribuidas en los diferentes destinos");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/sum.png"));
        setEnabled(false);
        panel.mercanciasTable.getSelectionModel().addListSelectionListener(e -> {
            // Waits until the selection stops adjusting so a drag produces a single recalculation.
            if (!e.getValueIsAdjusting()) {
                setEnabled(checkEnabled());
            }
        });
    }

    @Override
    protected boolean checkEnabled() {
        // Needs exactly one selected good; zero or several rows leave it disabled.
        return panel.mercanciasTable.getSelectedRowCount() == 1;
    }

    @Override
    protected void doAction(ActionEvent e) {
        panel.editarCantidades();
    }
}
