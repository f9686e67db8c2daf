/*
 * Swing action whose only effect is calling acceptIfSingleRow on its ProductoSelectorDialog
 * whenever the action is performed.
 */
package com.belnovio.cofac.ventas.dialogs;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ImportarCfdiAccionListener extends AbstractAction {

    final ProductoSelectorDialog dialog;

    ImportarCfdiAccionListener(ProductoSelectorDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        dialog.acceptIfSingleRow();
    }

}
