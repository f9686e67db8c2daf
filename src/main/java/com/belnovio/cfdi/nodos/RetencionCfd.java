/*
 * Reads and writes one Retencion element with impuesto and importe through accessors inherited
 * from TaxNodeBase; ImpuestosCfd places each one under its Retenciones wrapper.
 */
package com.belnovio.cfdi.nodos;

import com.belnovio.aux.base.XmlReadable;
import com.belnovio.aux.cfdi.node.TaxNodeBase;

import org.jsoup.nodes.Element;

public class RetencionCfd extends TaxNodeBase {
  @Override
  public void writeXml(Element parent){
    if(parent==null)throw new RuntimeException("Elemento parent es nulo para RetencionCFD");
    var el = parent.appendElement("Retencion");
    writeRequiredAttr(el,"impuesto",getImpuesto());
    writeRequiredAttr(el,"importe",getImporte());
  }

  public RetencionCfd readFrom(Element node){
    // Both attributes are stored untrimmed, so missing ones become "".
    setImpuesto(node.attr("impuesto"));
    setImporte(node.attr("importe"));
    return this;
  }

  @Override
  public XmlReadable readXml(Element node){
    return readFrom(node);
  }

}
