/*
 * Swing action that removes the selected customs regimes through the regime panel. init starts it
 * disabled and listens to the regime list's selection, turning it on whenever one or more entries
 * are selected, so several can be removed at once.
 */
package com.belnovio.cofac.Con.Transporte;

import static com.belnovio.common.util.ResourceUtils.getImage;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class RemoveRegimenAction extends DefaultAction {

    final CustomsRegimenPanel parent;

    RemoveRegimenAction(CustomsRegimenPanel parent) {
        this.parent = parent;
    }

    @Override
    public void init() {
        putValue(NAME, "Quitar Régimen");
        putValue(SHORT_DESCRIPTION, "Quitar régimen aduanero");
        putValue(SMALL_ICON, getImage("com/famfamfam/silk/script_delete.png"));
        setEnabled(false);
        parent.regimenList
            .getSelectionModel()
            .addListSelectionListener(
                event -> {
                    // Ignoring adjusting events updates the enabled state once per finished
                    // selection change instead of on every drag step.
                    if (!event.getValueIsAdjusting()) {
                        setEnabled(checkEnabled());
                    }
                }
            );
    }

    @Override
    protected boolean checkEnabled() {
        return parent.regimenList.getSelectedIndices().length > 0;
    }

    @Override
    protected void doAction(ActionEvent event) {
        parent.removeSelectedRegimen();
    }
}
