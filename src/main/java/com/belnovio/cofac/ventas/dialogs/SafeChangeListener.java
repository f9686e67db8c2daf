package com.belnovio.cofac.ventas.dialogs;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JOptionPane;

/**
 * Implementa el oyente que refresca el panel ante un cambio, y muestra un error de ser el caso.
 */
class SafeChangeListener implements PropertyChangeListener {
    final CargaInventarioComprasDialog panel;

    SafeChangeListener(final CargaInventarioComprasDialog panel) {
        this.panel = panel;
    }

    /**
     * Any exception from importSelected is printed and shown as an error message over the panel instead
     * of being rethrown, so the event source keeps running.
     */
    @Override
    public void propertyChange(final PropertyChangeEvent pcl) {
        try {
            this.panel.importSelected();
        } catch (final Exception ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(this.panel, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }
}
