package com.belnovio.cofac.assetdisposal.dialog;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public class UnselectAllAction extends DefaultAction {

    final TransferPaymentDialog owner;

    /**
     * owner is assigned before super() so it is already set if the superclass constructor calls
     * init.
     */
    protected UnselectAllAction(TransferPaymentDialog owner) {
        this.owner = owner;
        super();
    }

    @Override
    protected void init() {
        putValue(NAME, "Desmarcar Todo");
        putValue(SHORT_DESCRIPTION, "Desmarcar todos los CFDI's");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/thumb_down.png"));
    }

    @Override
    protected void doAction(ActionEvent evt) {
        owner.deselectAll();
    }

}
