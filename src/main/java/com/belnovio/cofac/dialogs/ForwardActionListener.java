/*
 * Swing action in the quotation dialog whose only effect is calling
 * CotizacionDialog.buscarProducto; the event itself is ignored.
 */
package com.belnovio.cofac.dialogs;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ForwardActionListener extends AbstractAction {

    final CotizacionDialog dialog;

    ForwardActionListener(CotizacionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        dialog.buscarProducto();
    }
}
