/*
 * Models the receiver: a required rfc, an optional nombre trimmed to null, and an optional
 * Domicilio address, read from and written to a Receptor element.
 */
package com.belnovio.cfdi.nodos;

import com.belnovio.aux.base.PairNode;
import com.belnovio.aux.base.XmlReadable;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;

public class ReceptorCfd extends PairNode {
  String rfc;
  String nombre;
  DomicilioCfd domicilio;

  @Override
  public String getRfc() {
    return rfc;
  }

  public void setRfc(String rfc) {
    this.rfc = rfc;
  }

  @Override
  public String getNombre() {
    return nombre;
  }

  public void setNombre(String nombre) {
    this.nombre = nombre;
  }

  public DomicilioCfd getDomicilio() {
    return domicilio;
  }

  public void setDomicilio(DomicilioCfd domicilio) {
    this.domicilio = domicilio;
  }

  @Override
  public void writeXml(Element parent){
    if(parent==null)throw new RuntimeException("Elemento parent es nulo para ReceptorCFD");
    var el = parent.appendElement("Receptor");
    writeRequiredAttr(el,"rfc",getRfc());
    writeOptionalAttr(el,"nombre",getNombre());
    // The address is written only when set. readFrom builds it through createDomicilio, so it is
    // written as Domicilio rather than ExpedidoEn.
    if(getDomicilio()!=null) getDomicilio().writeXml(el);
  }

  public ReceptorCfd readFrom(Element node){
    // rfc keeps jsoup's raw value, so a missing rfc becomes "" while a blank nombre becomes null.
    setRfc(node.attr("rfc"));
    setNombre(StringUtils.trimToNull(node.attr("nombre")));
    Element child;
    child = node.select("Domicilio").first();
    if(child!=null){
      setDomicilio(DomicilioCfd.createDomicilio().readFrom(child));
    }
    return this;
  }

  @Override
  public XmlReadable readXml(Element node){
    return readFrom(node);
  }

}
