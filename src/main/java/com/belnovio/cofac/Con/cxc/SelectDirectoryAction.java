/*
 * Defines a Swing action shown as a button labelled "..." with a directory-selection tooltip. When
 * fired, it hands control to the owning RespaldoConfigPanel.
 */
package com.belnovio.cofac.Con.cxc;

import com.belnovio.common.swing.action.DefaultAction;

import java.awt.event.ActionEvent;

final class SelectDirectoryAction extends DefaultAction {

    final RespaldoConfigPanel owner;

    SelectDirectoryAction(final RespaldoConfigPanel owner) {
        super();
        this.owner = owner;
    }

    public void init() {
        putValue(NAME, "...");
        putValue(SHORT_DESCRIPTION, "Seleccionar directorio");
    }

    protected void doAction(ActionEvent event) {
        // The click is forwarded to owner.chooseDirectory.
        owner.chooseDirectory();
    }
}
