/*
 * Plain Swing action that, when fired, only calls buscarProducto on the owning editor panel; it
 * sets no name, icon or enabled rule.
 */
package com.belnovio.cofac.cartaporte.transporte;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class DownActionDelegate extends AbstractAction {

    final CartaPorteEditorPanel owner;

    DownActionDelegate(CartaPorteEditorPanel owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        owner.buscarProducto();
    }

}
