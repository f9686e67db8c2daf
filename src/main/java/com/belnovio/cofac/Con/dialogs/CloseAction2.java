/*
 * Action for a Swing button or menu item that asks its RegistryLogDialog to close. It is set to
 * start disabled, with a label and an icon loaded from the classpath.
 */
package com.belnovio.cofac.Con.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

public class CloseAction2 extends DefaultAction {

    final RegistryLogDialog dialog;

    protected CloseAction2(RegistryLogDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    protected void init() {
        setEnabled(false);
        putValue(NAME, "Cerrar");
        putValue(SHORT_DESCRIPTION, "Cerrar");
        putValue(SMALL_ICON, ResourceUtils.getImage(
                "com/famfamfam/silk/anchor.png"));
    }

    @Override
    protected void doAction(ActionEvent e) {
        // Closing is handled entirely by the dialog. This action keeps no state of its own.
        dialog.closeDialog();
    }

}
