package com.belnovio.cofac.dao;

import com.belnovio.cfdi.wrapper.Detail;
import com.belnovio.cofac.util.sort.NaturalOrderComparator;
import com.belnovio.cofac.util2.CfdiReportUtils;

/**
 * Natural-order comparator whose sort key is the document label built from the serie and folio,
 * or the UUID when both are blank.
 */
class FormatKeyConverter extends NaturalOrderComparator<Detail> {
  final CfdiXmlBuilder delegate;

  FormatKeyConverter(final CfdiXmlBuilder delegate) {
    this.delegate = delegate;
  }

  @Override
  public String toText(final Detail object) {
    return CfdiReportUtils.buildDocumentLabel(object.getSerie(), object.getFolio(), object.getIdDocumento());
  }
}
