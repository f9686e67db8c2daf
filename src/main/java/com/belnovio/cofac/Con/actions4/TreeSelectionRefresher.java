/*
 * Tree selection listener that recomputes AddSameLevelAccountAction's enabled state from
 * checkEnabled on every tree selection change, whatever the event carries.
 */
package com.belnovio.cofac.Con.actions4;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * Listener para habilitar/deshabilitar la acción.
 */
 class TreeSelectionRefresher implements TreeSelectionListener {
   final AddSameLevelAccountAction owner;

   TreeSelectionRefresher(AddSameLevelAccountAction emailRowListener) {
     owner = emailRowListener;
   }

   @Override
   public void valueChanged(TreeSelectionEvent event) {
     owner.setEnabled(owner.checkEnabled());
   }
 }
