/*
 * Reads and writes the issuer's DomicilioFiscal element, which has a fixed element name and more
 * required attributes than DomicilioCfd. EmisorCfd builds one only when its source element has a
 * DomicilioFiscal descendant, and writes it before ExpedidoEn.
 */
package com.belnovio.cfdi.nodos;

import com.belnovio.aux.base.StringFieldsNode;
import com.belnovio.aux.base.XmlReadable;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;

public class DomicilioFiscalCfd extends StringFieldsNode {
  @Override
  public void writeXml(Element parent){
    if(parent==null)throw new RuntimeException("Elemento parent es nulo para DomicilioFiscalCFD");
    var el = parent.appendElement("DomicilioFiscal");
    // calle, municipio, estado, pais and codigoPostal are required here. readFrom keeps those five
    // untrimmed, so an absent one is stored as "", while the five optional ones become null when
    // missing or blank.
    writeRequiredAttr(el,"calle",getCalle());
    writeOptionalAttr(el,"noExterior",getNoExterior());
    writeOptionalAttr(el,"noInterior",getNoInterior());
    writeOptionalAttr(el,"colonia",getColonia());
    writeOptionalAttr(el,"localidad",getLocalidad());
    writeOptionalAttr(el,"referencia",getReferencia());
    writeRequiredAttr(el,"municipio",getMunicipio());
    writeRequiredAttr(el,"estado",getEstado());
    writeRequiredAttr(el,"pais",getPais());
    writeRequiredAttr(el,"codigoPostal",getCodigoPostal());
  }

  public DomicilioFiscalCfd readFrom(Element node){
    setCalle(node.attr("calle"));
    setNoExterior(StringUtils.trimToNull(node.attr("noExterior")));
    setNoInterior(StringUtils.trimToNull(node.attr("noInterior")));
    setColonia(StringUtils.trimToNull(node.attr("colonia")));
    setLocalidad(StringUtils.trimToNull(node.attr("localidad")));
    setReferencia(StringUtils.trimToNull(node.attr("referencia")));
    setMunicipio(node.attr("municipio"));
    setEstado(node.attr("estado"));
    setPais(node.attr("pais"));
    setCodigoPostal(node.attr("codigoPostal"));
    return this;
  }

  @Override
  public XmlReadable readXml(Element node){
    return readFrom(node);
  }
  
}
