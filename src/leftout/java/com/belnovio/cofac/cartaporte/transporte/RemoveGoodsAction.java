/*
 * Action that removes the selected goods through the panel's eliminarMercancias. It starts
 * disabled and is re-enabled from the goods table selection events.
 */
package com.belnovio.cofac.cartaporte.transporte;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class RemoveGoodsAction extends DefaultAction {
    final CartaPorteEditorPanel panel;

    RemoveGoodsAction(CartaPorteEditorPanel panel) {
        this.panel = panel;
    }

    @Override
    public void init() {
        putValue(NAME, "Quitar Mercanc\u00eda");
        putValue(SHORT_DESCRIPTION, "Quitar la mercanc\u00eda seleccionada");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/brick_delete.png"));
        setEnabled(false);
        panel.mercanciasTable.getSelectionModel().addListSelectionListener(e -> {
            // Ignores events while the selection is still adjusting, so enablement follows the
            // final selection.
            if (!e.getValueIsAdjusting()) {
                setEnabled(checkEnabled());

            }
        });
    }

    @Override
    protected boolean checkEnabled() {
        // Unlike edit and quantities, any number of selected rows above zero enables it.
        return panel.mercanciasTable.getSelectedRowCount() > 0;
    }

    @Override
    protected void doAction(ActionEvent e) {
        panel.eliminarMercancias();

    }
}
