/*
 * Represents one identification guide of a goods line, holding its number, description and weight,
 * mapped one to one onto the three required attributes of a cartaporte20:GuiasIdentificacion
 * element. Mercancia builds one instance for each such element it selects and writes them after
 * its pedimentos and before its transported quantities.
 */
package com.belnovio.aux.auX.AUx.Aux.cartaporte20;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

public class GuiasIdentificacion extends XmlNode {

  String numeroGuiaIdentificacion;
  String descripGuiaIdentificacion;
  String pesoGuiaIdentificacion;

  public String getNumeroGuiaIdentificacion() {
    return numeroGuiaIdentificacion;
  }

  public void setNumeroGuiaIdentificacion(String numeroGuiaIdentificacion) {
    this.numeroGuiaIdentificacion = numeroGuiaIdentificacion;
  }

  public String getDescripGuiaIdentificacion() {
    return descripGuiaIdentificacion;
  }

  public void setDescripGuiaIdentificacion(String descripGuiaIdentificacion) {
    this.descripGuiaIdentificacion = descripGuiaIdentificacion;
  }

  public String getPesoGuiaIdentificacion() {
    return pesoGuiaIdentificacion;
  }

  public void setPesoGuiaIdentificacion(String pesoGuiaIdentificacion) {
    this.pesoGuiaIdentificacion = pesoGuiaIdentificacion;
  }

  @Override
  public void writeXml(Element parent) {
    if (parent == null)
      throw new RuntimeException("Elemento parent es nulo para GuiasIdentificacionCartaPorte20");
    // The element name matches the selector Mercancia.read uses, so a written guide is found again
    // on reading.
    Element element = parent.appendElement("cartaporte20:GuiasIdentificacion");
    writeRequiredAttr(element, "NumeroGuiaIdentificacion", getNumeroGuiaIdentificacion());
    writeRequiredAttr(element, "DescripGuiaIdentificacion", getDescripGuiaIdentificacion());
    writeRequiredAttr(element, "PesoGuiaIdentificacion", getPesoGuiaIdentificacion());
  }

  @Override
  public XmlReadable readXml(Element element) {
    return read(element);
  }

  /**
   * All three attributes go through readRequiredAttr. The weight stays a string, so a value such
   * as 2.500 keeps its trailing zeros when written again.
   */
  public GuiasIdentificacion read(Element element) {
    setNumeroGuiaIdentificacion(readRequiredAttr(element, "NumeroGuiaIdentificacion"));
    setDescripGuiaIdentificacion(readRequiredAttr(element, "DescripGuiaIdentificacion"));
    setPesoGuiaIdentificacion(readRequiredAttr(element, "PesoGuiaIdentificacion"));
    return this;
  }
}
