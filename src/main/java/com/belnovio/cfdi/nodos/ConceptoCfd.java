/*
 * Reads and writes one Concepto element through the six string accessors inherited from
 * AttributeHolder; ComprobanteCfd22 appends each one under its Conceptos wrapper.
 */
package com.belnovio.cfdi.nodos;

import com.belnovio.aux.base.AttributeHolder;
import com.belnovio.aux.base.XmlReadable;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;

public class ConceptoCfd extends AttributeHolder {
  @Override
  public void writeXml(Element parent){
    if(parent==null)throw new RuntimeException("Elemento parent es nulo para ConceptoCFD");
    var el = parent.appendElement("Concepto");
    // noIdentificacion is the only optional attribute on output. It is also the only one readFrom
    // trims to null; the rest keep jsoup's empty string when missing.
    writeRequiredAttr(el,"cantidad",getCantidad());
    writeRequiredAttr(el,"unidad",getUnidad());
    writeOptionalAttr(el,"noIdentificacion",getNoIdentificacion());
    writeRequiredAttr(el,"descripcion",getDescripcion());
    writeRequiredAttr(el,"valorUnitario",getValorUnitario());
    writeRequiredAttr(el,"importe",getImporte());
  }

  public ConceptoCfd readFrom(Element node){
    setCantidad(node.attr("cantidad"));
    setUnidad(node.attr("unidad"));
    setNoIdentificacion(StringUtils.trimToNull(node.attr("noIdentificacion")));
    setDescripcion(node.attr("descripcion"));
    setValorUnitario(node.attr("valorUnitario"));
    setImporte(node.attr("importe"));
    return this;
  }

  @Override
  public XmlReadable readXml(Element node){
    return readFrom(node);
  }

}
