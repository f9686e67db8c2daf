/*
 * Tree selection listener that re-runs AgregarSubcuentaAction's checkEnabled and applies the
 * result on every selection change, without filtering the event.
 */
package com.belnovio.cofac.Con.actions4;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * Listener para habilitar/deshabilitar la acción.
 */
 class TreeSelectionEnabler implements TreeSelectionListener {
   final AgregarSubcuentaAction owner;

   TreeSelectionEnabler(AgregarSubcuentaAction agregarSubcuentaAction) {
     owner = agregarSubcuentaAction;
   }

   @Override
   public void valueChanged(TreeSelectionEvent event) {
     owner.setEnabled(owner.checkEnabled());
   }
 }
