/*
 * Mouse listener that calls showSolicitudesDialog on the view for any click on the component it is
 * attached to.
 */
package com.belnovio.cofac.Con.actions;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class EmpresaClickListener extends MouseAdapter {

  EmpresaClickListener(EmpresasView view) {

    this.view = view;
  }

  public void mouseClicked(MouseEvent e) {

    view.showSolicitudesDialog();
  }

  final EmpresasView view;
}
