/*
 * Swing action labeled "Agregar" with a table-add icon. When triggered, it asks its owning carta
 * porte quantities dialog to add a distribution.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

/**
 * Acción que permite agregar una nueva cantidad.
 * 
 */
@SuppressWarnings("serial") 
final class AddAction extends DefaultAction{
  final CartaPorteQuantitiesDialog owner;
  
  AddAction(CartaPorteQuantitiesDialog owner){
    // owner is assigned before super(), so any code the superclass constructor reaches already
    // sees it set.
    this.owner = owner;
    super();
  }
  
  public void init() {
    putValue(NAME, "Agregar");
    putValue(SHORT_DESCRIPTION, "Agregar cantidad");
    putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/table_add.png"));
  }
  
  @Override
  protected void doAction(ActionEvent e) {
    owner.addDistribution();
  }
  
}
