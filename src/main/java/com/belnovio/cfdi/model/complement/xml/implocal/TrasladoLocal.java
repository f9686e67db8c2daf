/*
 * Represents one transferred local tax as an implocal:TrasladosLocales element, mapping the
 * inherited tax, rate and amount fields to ImpLocTrasladado, TasadeTraslado and Importe.
 */
package com.belnovio.cfdi.model.complement.xml.implocal;

import com.belnovio.aux.base.XmlReadable;
import com.belnovio.aux.cfdi.node.TaxNode;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;

public class TrasladoLocal extends TaxNode {

  /**
   * Escribe el nodo del traslado de local.
   *
   * @param parent Elemento XML en el que se escribe el nodo.
   */
  @Override
  public void writeXml(final Element parent) {
    if (parent == null) {
      throw new RuntimeException("Elemento parent es nulo para TrasladoImpLocal10");
    }
    final var e = parent.appendElement("implocal:TrasladosLocales");
    this.writeRequiredAttr(e, "ImpLocTrasladado", this.getImpuesto());
    this.writeRequiredAttr(e, "TasadeTraslado", this.getTasa());
    this.writeRequiredAttr(e, "Importe", this.getImporte());
  }

  /**
   * Values are trimmed with trimToEmpty, so an absent attribute becomes an empty string and " 2.5
   * " becomes "2.5"; this same instance is filled and returned.
   */
  public TrasladoLocal loadFrom(Element element) {
    this.setImpuesto(StringUtils.trimToEmpty(element.attr("ImpLocTrasladado")));
    this.setTasa(StringUtils.trimToEmpty(element.attr("TasadeTraslado")));
    this.setImporte(StringUtils.trimToEmpty(element.attr("Importe")));
    return this;
  }

  @Override
  public XmlReadable readXml(Element parent) {
    return this.loadFrom(parent);
  }

}
