/*
 * Ctrl+C action on SatAccessPanel's access table that calls copyClave on the owner. It is enabled
 * only while the controller can edit and exactly one row is selected. The SelectionStateListener
 * added in init keeps that state current as the selection changes.
 */
package com.belnovio.cofac.Con.actions6;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

class CopyPasswordAction extends DefaultAction {

    final SatAccessPanel owner;

    CopyPasswordAction(final SatAccessPanel owner) {
        this.owner = owner;
    }

    @Override
    protected void init() {
        setEnabled(checkEnabled());
        putValue(NAME, "Copiar Contraseña");
        putValue(SHORT_DESCRIPTION, "Copiar Contraseña");
        putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/paste_plain.png"));
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_MASK, false));
        // Without this listener the enabled state would stay as computed once in init.
        owner.accessTable.getSelectionModel().addListSelectionListener(new SelectionStateListener(this));
    }

    @Override
    protected boolean checkEnabled() {
        // Both conditions must hold: for example, two selected rows keep the action disabled even
        // when editing is allowed.
        return owner.getController().canEdit() && owner.accessTable.getSelectedRowCount() == 1;
    }

    @Override
    public void doAction(ActionEvent e) {
        owner.copyClave();
    }

}
