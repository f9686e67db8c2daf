/*
 * Icon-only action for ClientSupplierDialog that removes a tax regime through the owner's
 * removeRegimen; it is enabled whenever regimenList has any selection at all.
 */
package com.belnovio.cofac.Con.Catalogos;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

final class RemoveFiscalRegimeAction extends DefaultAction {
    final ClientSupplierDialog owner;

    RemoveFiscalRegimeAction(final ClientSupplierDialog owner) {
        this.owner = owner;
    }

    public void init() {
        setEnabled(checkEnabled());
        putValue(SHORT_DESCRIPTION, "Quitar r\u00e9gimen fiscal");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/delete.png"));
        // The listener rechecks enablement only after the selection stops adjusting, so the state
        // follows the final selection.
        owner.regimenList.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                setEnabled(checkEnabled());
            }
        });
    }

    @Override
    protected boolean checkEnabled() {
        return owner.regimenList.getSelectedIndex() >= 0;
    }

    protected void doAction(final ActionEvent e) {
        owner.removeRegimen();
    }
}
