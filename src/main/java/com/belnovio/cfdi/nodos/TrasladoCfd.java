/*
 * Reads and writes one Traslado element, which adds a tasa attribute to impuesto and importe,
 * through accessors inherited from TaxNode; ImpuestosCfd places each one under Traslados.
 */
package com.belnovio.cfdi.nodos;

import com.belnovio.aux.base.XmlReadable;
import com.belnovio.aux.cfdi.node.TaxNode;

import org.jsoup.nodes.Element;

public class TrasladoCfd extends TaxNode {
  @Override
  public void writeXml(Element parent){
    if(parent==null)throw new RuntimeException("Elemento parent es nulo para TrasladoCFD");
    var el = parent.appendElement("Traslado");
    writeRequiredAttr(el,"impuesto",getImpuesto());
    writeRequiredAttr(el,"tasa",getTasa());
    writeRequiredAttr(el,"importe",getImporte());
  }

  public TrasladoCfd readFrom(Element node){
    // All three attributes are stored untrimmed, so missing ones become "".
    setImpuesto(node.attr("impuesto"));
    setTasa(node.attr("tasa"));
    setImporte(node.attr("importe"));
    return this;
  }

  @Override
  public XmlReadable readXml(Element node){
    return readFrom(node);
  }

}
