/*
 * Toolbar action labelled "Buscar" with a zoom icon; when triggered it asks its CfdiSearchDialog
 * to refresh the search results.
 */
package com.belnovio.cofac.dialogs;

import com.belnovio.common.swing.action.DefaultAction;
import com.belnovio.common.util.ResourceUtils;

import java.awt.event.ActionEvent;

/**
 * Realiza la búsqueda de CFDI's.
 */
public class SearchAction extends DefaultAction {

  final CfdiSearchDialog owner;

  protected SearchAction(CfdiSearchDialog owner) {
    super();
    this.owner = owner;
  }

  @Override
  protected void init() {
    putValue(NAME, "Buscar");
    putValue(SHORT_DESCRIPTION, "Buscar CFDI's");
    putValue(SMALL_ICON, ResourceUtils.getImage("com/famfamfam/silk/zoom.png"));
  }

  @Override
  protected void doAction(ActionEvent e) {
    owner.refreshResults();
  }

}
