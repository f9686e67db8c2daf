/*
 * Represents one withheld local tax as an implocal:RetencionesLocales element, mapping the
 * inherited tax, rate and amount fields to ImpLocRetenido, TasadeRetencion and Importe.
 */
package com.belnovio.cfdi.model.complement.xml.implocal;

import com.belnovio.aux.base.XmlReadable;
import com.belnovio.aux.cfdi.node.TaxNode;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;

public class RetencionLocal extends TaxNode {

  /**
   * Escribe el nodo de Retencion DE local.
   *
   * @param parent Elemento XML en el que se escribe el nodo.
   */
  @Override
  public void writeXml(final Element parent) {
    if (parent == null) {
      throw new RuntimeException("Elemento parent es nulo para RetencionImpLocal10");
    }
    final var e = parent.appendElement("implocal:RetencionesLocales");
    this.writeRequiredAttr(e, "ImpLocRetenido", this.getImpuesto());
    this.writeRequiredAttr(e, "TasadeRetencion", this.getTasa());
    this.writeRequiredAttr(e, "Importe", this.getImporte());
  }

  /**
   * Each attribute passes through trimToEmpty, so a missing one loads as an empty string and "
   * 3.00 " loads as "3.00"; the instance is filled in place and returned.
   */
  public RetencionLocal loadFrom(Element element) {
    this.setImpuesto(StringUtils.trimToEmpty(element.attr("ImpLocRetenido")));
    this.setTasa(StringUtils.trimToEmpty(element.attr("TasadeRetencion")));
    this.setImporte(StringUtils.trimToEmpty(element.attr("Importe")));
    return this;
  }

  @Override
  public XmlReadable readXml(Element parent) {
    return this.loadFrom(parent);
  }


}
