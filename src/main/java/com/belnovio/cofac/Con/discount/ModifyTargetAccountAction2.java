/*
 * Icon-only action that asks BulkPaymentCaptureDialog to modify the selected target account; it is
 * enabled only while the account combo has a selection past index 0.
 */
package com.belnovio.cofac.Con.discount;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public final class ModifyTargetAccountAction2 extends DefaultAction {

    final BulkPaymentCaptureDialog owner;

    protected ModifyTargetAccountAction2(BulkPaymentCaptureDialog owner) {
        this.owner = owner;
    }

    public void init() {
        putValue(SHORT_DESCRIPTION, "Modificar la cuenta destino");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/page_edit.png"));

        // The state is computed once here so it is correct before the first combo change arrives.
        setEnabled(checkEnabled());

        owner.cuentaContribuyenteCombo.addItemListener(new ItemEnabledListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        // Index 0 disables the action just like no selection (-1); for example, index 2 enables
        // it.
        return owner.cuentaContribuyenteCombo.getSelectedIndex() > 0;
    }

    protected void doAction(ActionEvent e) {
        owner.modificarCuentaContribuyente();
    }
}
