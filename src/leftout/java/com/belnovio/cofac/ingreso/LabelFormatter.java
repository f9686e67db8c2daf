/*
 * Formats a CatalogEntry as a label by passing its code, text and detail to
 * TextHelper.formatLabel; the CfdiXmlBuilder given to the constructor is kept in owner.
 */
package com.belnovio.cofac.ingreso;

import com.belnovio.cfdi.portal.catalog.model.CatalogEntry;
import com.belnovio.cofac.common.TextHelper;
import com.belnovio.cofac.util.text.AbstractCodeTextProvider;

class LabelFormatter extends AbstractCodeTextProvider<CatalogEntry> {

  final CfdiXmlBuilder owner;

  LabelFormatter(CfdiXmlBuilder owner) {
    this.owner = owner;
  }

  @Override
  public String format(CatalogEntry model) {
    return TextHelper.formatLabel(
        model.getCode(),
        model.getText(),
        model.getDetail());
  }
}
