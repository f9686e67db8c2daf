/*
 * Maps a comprobante-level cfdi:Retencion with only Impuesto and Importe; any other TaxNodeBase
 * value, such as TasaOCuota, is neither read nor written.
 */
package com.belnovio.aux.auX.AUx.impuestos;

import org.jsoup.nodes.Element;

import com.belnovio.aux.base.XmlReadable;
import com.belnovio.aux.cfdi.node.TaxNodeBase;

public class Retencion extends TaxNodeBase {

  @Override
  public void writeXml(Element parent) {
    if (parent == null) {
      throw new RuntimeException("Elemento parent es nulo para RetencionCFDI40");
    }
    // Uses the same element name as ConceptoImpuestoRetencion, so the parent node decides which
    // class parses it.
    Element node = parent.appendElement("cfdi:Retencion");
    writeRequiredAttr(node, "Impuesto", getImpuesto());
    writeRequiredAttr(node, "Importe", getImporte());
  }

  public Retencion fromElement(Element elem) {
    setImpuesto(readRequiredAttr(elem, "Impuesto"));
    setImporte(readRequiredAttr(elem, "Importe"));
    return this;
  }

  @Override
  public XmlReadable readXml(Element elem) {
    return fromElement(elem);
  }

}
