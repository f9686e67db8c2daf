/*
 * Property-change listener that calls applySelection on its InventoryEntryDialog for every event.
 * Any exception is printed and shown in an error box over that dialog, so none propagates to the
 * component that fired the event.
 */
package com.belnovio.cofac.ventas.dialogs;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JOptionPane;

class ImportacionCambioListener implements PropertyChangeListener {

    final InventoryEntryDialog dialog;

    ImportacionCambioListener(InventoryEntryDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        try {
            dialog.applySelection();
        } catch (Exception e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(dialog, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

}
