/*
 * Action for a MultiCfdiPaymentDialog with the "Agregar cuenta de origen" tooltip and a page-add
 * icon; firing it calls the owner's focusBeneficiario and does nothing else.
 */
package com.belnovio.cofac.cobro.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public final class AddSourceAccountRefreshAction extends DefaultAction {

    final MultiCfdiPaymentDialog owner;

    protected AddSourceAccountRefreshAction(final MultiCfdiPaymentDialog owner) {
        this.owner = owner;
    }

    public void init() {
        putValue(SHORT_DESCRIPTION, "Agregar cuenta de origen");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_add.png"));
    }

    /**
     * The action keeps no state besides its owner, so each firing simply repeats the call.
     */
    protected void doAction(final ActionEvent e) {
        owner.focusBeneficiario();
    }
}
