/*
 * When performed, calls the owning IngresoEditorPanel's static access$400 hook and does not use
 * the event itself.
 */
package com.belnovio.cofac.cartaporte.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class RefreshAction extends AbstractAction 
{
    final IngresoEditorPanel owner;
    
    RefreshAction(IngresoEditorPanel owner) {
        this.owner = owner;
    }
    
    @Override
    public void actionPerformed(final ActionEvent evt) {
        IngresoEditorPanel.access$400(this.owner);
    }
}
