/*
 * Reads and writes a postal address whose element name is fixed when the object is created, so one
 * attribute set serves both the issuer's ExpedidoEn and the receiver's Domicilio. The private
 * constructor forces callers through the two factories, and writeXml appends the address under
 * whichever name was chosen.
 */
package com.belnovio.cfdi.nodos;

import com.belnovio.aux.base.StringFieldsNode;
import com.belnovio.aux.base.XmlReadable;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;

public class DomicilioCfd extends StringFieldsNode {
  /**
   * Set once by the constructor and used only by writeXml; readFrom accepts an element of any
   * name.
   */
  String elementName;

  private DomicilioCfd(String nodeName){
    elementName = nodeName;
  }
  public static DomicilioCfd createExpedidoEn(){
    return new DomicilioCfd("ExpedidoEn");
  }

  public static DomicilioCfd createDomicilio(){
    return new DomicilioCfd("Domicilio");
  }

  @Override
  public void writeXml(Element parent){
    if(parent==null)throw new RuntimeException("Elemento parent es nulo para DomicilioCFD");
    var el = parent.appendElement(elementName);
    writeOptionalAttr(el,"calle",getCalle());
    writeOptionalAttr(el,"noExterior",getNoExterior());
    writeOptionalAttr(el,"noInterior",getNoInterior());
    writeOptionalAttr(el,"colonia",getColonia());
    writeOptionalAttr(el,"localidad",getLocalidad());
    writeOptionalAttr(el,"referencia",getReferencia());
    writeOptionalAttr(el,"municipio",getMunicipio());
    writeOptionalAttr(el,"estado",getEstado());
    // pais is the only required attribute. readFrom stores it untrimmed while trimming every other
    // attribute to null, so a missing pais becomes "" and a blank calle becomes null.
    writeRequiredAttr(el,"pais",getPais());
    writeOptionalAttr(el,"codigoPostal",getCodigoPostal());
  }

  public DomicilioCfd readFrom(Element node){
    setCalle(StringUtils.trimToNull(node.attr("calle")));
    setNoExterior(StringUtils.trimToNull(node.attr("noExterior")));
    setNoInterior(StringUtils.trimToNull(node.attr("noInterior")));
    setColonia(StringUtils.trimToNull(node.attr("colonia")));
    setLocalidad(StringUtils.trimToNull(node.attr("localidad")));
    setReferencia(StringUtils.trimToNull(node.attr("referencia")));
    setMunicipio(StringUtils.trimToNull(node.attr("municipio")));
    setEstado(StringUtils.trimToNull(node.attr("estado")));
    setPais(node.attr("pais"));
    setCodigoPostal(StringUtils.trimToNull(node.attr("codigoPostal")));
    return this;
  }

  @Override
  public XmlReadable readXml(Element node){
    return readFrom(node);
  }

}
