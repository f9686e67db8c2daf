/*
 * Models the issuer: rfc and nombre attributes plus optional DomicilioFiscal, ExpedidoEn and
 * RegimenFiscal children. readFrom looks up each child on its own, so their order in the source
 * does not matter, while writeXml emits them in a fixed order. ExpedidoEn is built through
 * DomicilioCfd.createExpedidoEn so that it is written back under the same element name.
 */
package com.belnovio.cfdi.nodos;

import com.belnovio.aux.base.PairNode;
import com.belnovio.aux.base.XmlReadable;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;

public class EmisorCfd extends PairNode {
  String rfc;
  String nombre;
  DomicilioFiscalCfd domicilioFiscal;
  DomicilioCfd expedidoEn;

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

  public DomicilioFiscalCfd getDomicilioFiscal() {
    return domicilioFiscal;
  }

  public void setDomicilioFiscal(DomicilioFiscalCfd domicilioFiscal) {
    this.domicilioFiscal = domicilioFiscal;
  }

  public DomicilioCfd getExpedidoEn() {
    return expedidoEn;
  }

  public void setExpedidoEn(DomicilioCfd expedidoEn) {
    this.expedidoEn = expedidoEn;
  }

  public String getRegimenFiscal() {
    return regimenFiscal;
  }

  public void setRegimenFiscal(String regimenFiscal) {
    this.regimenFiscal = regimenFiscal;
  }

  /**
   * Written as a separate RegimenFiscal element that carries a Regimen attribute, not as an
   * attribute of Emisor.
   */
  String regimenFiscal;

  @Override
  public void writeXml(Element parent){
    if(parent==null)throw new RuntimeException("Elemento parent es nulo para EmisorCFD");
    var el = parent.appendElement("Emisor");
    writeRequiredAttr(el,"rfc",getRfc());
    writeOptionalAttr(el,"nombre",getNombre());
    // The children come in the schema's order: DomicilioFiscal, ExpedidoEn, then RegimenFiscal.
    if(getDomicilioFiscal()!=null) getDomicilioFiscal().writeXml(el);
    if(getExpedidoEn()!=null) getExpedidoEn().writeXml(el);
    // Skipped when null. After readFrom it is null only when no RegimenFiscal child existed, since
    // a child without Regimen yields "".
    if(getRegimenFiscal()!=null)
      writeRequiredAttr(el.appendElement("RegimenFiscal"),"Regimen",getRegimenFiscal());
  }

  public EmisorCfd readFrom(Element node){
    setRfc(node.attr("rfc"));
    setNombre(StringUtils.trimToNull(node.attr("nombre")));
    Element child;
    // Only the first RegimenFiscal descendant is kept, so a source that lists several regimes
    // round-trips with just one.
    child = node.select("RegimenFiscal").first();
    if(child!=null){
      setRegimenFiscal(child.attr("Regimen"));
    }
    child = node.select("DomicilioFiscal").first();
    if(child!=null){
      setDomicilioFiscal(new DomicilioFiscalCfd().readFrom(child));
    }
    child = node.select("ExpedidoEn").first();
    if(child!=null){
      setExpedidoEn(DomicilioCfd.createExpedidoEn().readFrom(child));
    }
    return this;
  }

  @Override
  public XmlReadable readXml(Element node){
    return readFrom(node);
  }

}
