/*
 * Action that moves the selected location row of the goods panel up one place by calling the
 * panel's moveUbicacionUp; it stays enabled only while a row below the first is selected.
 */
package com.belnovio.cofac.Con.Transporte;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class MoveUpAction extends DefaultAction {
    final CartaPorteMercanciasPanel editor;

    MoveUpAction(CartaPorteMercanciasPanel editor) {
      this.editor = editor;
      super();
    }
 
    @Override
    public void init() {
       putValue(Action.NAME,"Subir");
       putValue(Action.SHORT_DESCRIPTION,"Subir la ubicación seleccionada");
       putValue(Action.SMALL_ICON,ResourceUtils.getImage("com/famfamfam/silk/arrow_up.png"));
       // Starts disabled until a selection event re-evaluates checkEnabled.
       setEnabled(false);
       this.editor.ubicacionesTable.getSelectionModel().addListSelectionListener((e) -> {
          // Waiting for the final event avoids toggling while a drag selection is still changing.
          if (!e.getValueIsAdjusting()) {
             setEnabled(checkEnabled());
          }
       });
    }

    @Override
    protected boolean checkEnabled() {
       // Row 0 cannot move up and -1 means no selection, so only rows from 1 onward enable the
       // action.
       return this.editor.ubicacionesTable.getSelectedRow() > 0;
    }
 
    @Override
    protected void doAction(ActionEvent ev) {
       this.editor.moveUbicacionUp();
    }
 }
