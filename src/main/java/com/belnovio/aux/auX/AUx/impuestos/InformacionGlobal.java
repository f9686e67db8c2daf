/*
 * Maps the global-information block of a comprobante to and from cfdi:InformacionGlobal, with
 * Periodicidad, Meses and the year all required and held as strings.
 */
package com.belnovio.aux.auX.AUx.impuestos;

import org.jsoup.nodes.Element;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

public class InformacionGlobal extends XmlNode {
  String periodicidad;
  String meses;
  /**
   * The field is spelled without ñ, but the XML attribute name is Año, used identically in
   * writeXml and fromElement. A change to one literal must be made in the other, or round trips
   * lose the year.
   */
  String anio;

  public String getPeriodicidad() {
    return periodicidad;
  }

  public void setPeriodicidad(String periodicidad) {
    this.periodicidad = periodicidad;
  }

  public String getMeses() {
    return meses;
  }

  public void setMeses(String meses) {
    this.meses = meses;
  }

  public String getAnio() {
    return anio;
  }

  public void setAnio(String anio) {
    this.anio = anio;
  }

  @Override
  public void writeXml(Element parent) {
    if (parent == null) {
      throw new RuntimeException("Elemento parent es nulo para InformacionGlobalCFDI40");
    }
    Element node = parent.appendElement("cfdi:InformacionGlobal");
    writeRequiredAttr(node, "Periodicidad", getPeriodicidad());
    writeRequiredAttr(node, "Meses", getMeses());
    writeRequiredAttr(node, "Año", getAnio());
  }

  public InformacionGlobal fromElement(Element elem) {
    setPeriodicidad(readRequiredAttr(elem, "Periodicidad"));
    setMeses(readRequiredAttr(elem, "Meses"));
    setAnio(readRequiredAttr(elem, "Año"));
    return this;
  }

  @Override
  public XmlReadable readXml(Element elem) {
    return fromElement(elem);
  }
}
