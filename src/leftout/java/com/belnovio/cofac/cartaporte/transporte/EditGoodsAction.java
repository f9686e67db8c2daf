/*
 * Action that asks the editor panel to edit the chosen good through editarMercancia. It starts
 * disabled and re-checks enablement whenever the goods table's selection settles.
 */
package com.belnovio.cofac.cartaporte.transporte;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class EditGoodsAction extends DefaultAction {
    final CartaPorteEditorPanel panel;

    EditGoodsAction(CartaPorteEditorPanel panel) {
        this.panel = panel;
    }

    @Override
    public void init() {
        putValue(NAME, "Modificar Mercanc\u00eda");
        putValue(SHORT_DESCRIPTION, "Modificar la mercanc\u00eda seleccionada");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/brick_edit.png"));
        setEnabled(false);
        // Habilitada solo si se selecciona un solo renglon.
        panel.mercanciasTable.getSelectionModel().addListSelectionListener(e -> {
            // Skips the intermediate events of a drag or shift-selection, so enablement is
            // computed once the selection is final.
            if (!e.getValueIsAdjusting()) {
                setEnabled(checkEnabled());

            }
        });
    }

    @Override
    protected boolean checkEnabled() {
        // More than one selected row disables it, because only a single good can be edited at a
        // time.
        return panel.mercanciasTable.getSelectedRowCount() == 1;
    }

    @Override
    protected void doAction(ActionEvent e) {
        panel.editarMercancia();
    }
}
