/*
 * Keeps a RemoveEntityAction enabled only while its checkEnabled holds, recomputing after each
 * finished list selection change.
 */
package com.belnovio.cofac.cfdi.payment;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Actualiza el estado de la accion al cambiar la seleccion.
 */
class ActionEnablerListener implements ListSelectionListener {
	
	final RemoveEntityAction owner;
	  
    ActionEnablerListener(RemoveEntityAction owner) {
      this.owner = owner;
    }
    
    @Override
    public void valueChanged(ListSelectionEvent e) {
      // Events fired while the selection is still being dragged are ignored, so the check runs
      // once the selection settles.
      if(!e.getValueIsAdjusting()) {        
        owner.setEnabled(owner.checkEnabled());        
      }
    } 
}
