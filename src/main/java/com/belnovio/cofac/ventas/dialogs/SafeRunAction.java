package com.belnovio.cofac.ventas.dialogs;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/**
 * Runs buscarProducto on the owning dialog and catches any Exception. The exception is printed to
 * the console and shown to the user in an error message box over that dialog, so it does not leave
 * actionPerformed.
 */
class SafeRunAction extends AbstractAction {

    SafeRunAction(EditarMovimientoDialog owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            owner.buscarProducto();
        } catch (Exception ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(owner, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    final EditarMovimientoDialog owner;
}
