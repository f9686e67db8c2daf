/*
 * A product-catalog action that runs the owner's exportReview. Its enabled state follows the
 * owner's access service. It is set in init and rechecked on each observer update, after
 * registering with the owner. It shows the name, tooltip and magnifier icon set in init.
 */
package com.belnovio.cofac.Con.actions5;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;
import java.util.Observable;
import java.util.Observer;

final class ReviewAction extends DefaultAction implements Observer {
  final ProductoCatalogo owner;

  ReviewAction(ProductoCatalogo owner) {
    this.owner = owner;
  }

  public void init() {
    setEnabled(checkEnabled());
    owner.registerObserver(this);
    putValue(NAME, "Revisar");
    putValue(SHORT_DESCRIPTION, "Exporta a excel un listado de los productos indicando " +
        "SI o NO cuentan con diseño y situación");
    putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/report_magnify.png"));
  }

  protected void doAction(ActionEvent e) {
    owner.exportReview();
  }

  @Override
  protected boolean checkEnabled() {
    return owner.getAccessService().isAccessAllowed();
  }

  @Override
  public void update(Observable o, Object arg) {
    setEnabled(checkEnabled());
  }
}
