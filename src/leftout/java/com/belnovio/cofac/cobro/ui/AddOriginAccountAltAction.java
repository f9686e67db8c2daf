/*
 * Uses the same tooltip and icon as the other add-origin-account action, but is bound to a
 * PaymentCaptureDialog3; firing it calls that owner's addAccount.
 */
package com.belnovio.cofac.cobro.ui;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public final class AddOriginAccountAltAction extends DefaultAction {

    /**
     * The owning dialog, fixed at construction; doAction only delegates to it.
     */
    final PaymentCaptureDialog3 owner;

    protected AddOriginAccountAltAction(final PaymentCaptureDialog3 owner) {
        this.owner = owner;
    }

    public void init() {
        putValue(SHORT_DESCRIPTION, "Agregar cuenta de origen");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_add.png"));
    }

    protected void doAction(final ActionEvent event) {
        owner.addAccount();
    }
}
