/*
 * Button action that opens the customs regime selector of its panel. init sets the label, tooltip
 * and icon, and each activation calls showRegimenSelector, which adds the chosen regime to the
 * panel's list when the dialog is confirmed.
 */
package com.belnovio.cofac.Con.Transporte;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

final class AddRegimenAction extends DefaultAction {
      final CustomsRegimenPanel panel;
   
      AddRegimenAction(CustomsRegimenPanel editor) {
         this.panel = editor;
         super();
      }
      
      @Override
      public void init() {
         putValue(Action.NAME,"Agregar Régimen");
         putValue(Action.SHORT_DESCRIPTION,"Agregar régimen aduanero");
         putValue(Action.SMALL_ICON,ResourceUtils.getImage("com/famfamfam/silk/script_add.png"));
      }
   
      @Override
      protected void doAction(ActionEvent ev) {
         this.panel.showRegimenSelector();
      }
   }
