/*
 * Property listener that ignores the event's name and values and makes every change call
 * ProductForm.editComment.
 */
package com.belnovio.cofac.Con.Catalogos;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class OwnerChangeListener implements PropertyChangeListener {

  final ProductForm owner;

  OwnerChangeListener(ProductForm form) {
    this.owner = form;
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    this.owner.editComment();
  }
}
