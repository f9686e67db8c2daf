package com.belnovio.cofac.Con.actions4;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Habilita/deshabilita la accion por el estado de la seleccion. Se debe
 * registrar como listener con el objeto {@link VerPolizaAction} correspondiente para
 * que con cada cambio en el estado de la seleccion actualize el estado
 * habilitado de la accion.
 */
 class ListSelectionEnabler implements ListSelectionListener {
   final VerPolizaAction owner;

   ListSelectionEnabler(VerPolizaAction verPolizaAction) {
     owner = verPolizaAction;
   }

   @Override
   public void valueChanged(ListSelectionEvent event) {
     // Intermediate events fired while a selection is still being dragged are skipped, so the
     // state is recomputed once on the final event.
     if (!event.getValueIsAdjusting()) {
       owner.setEnabled(owner.checkEnabled());
     }
   }
 }
