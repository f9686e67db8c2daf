/*
 * Carries a right-of-way type and the paid mileage as strings, writing them as the two required
 * attributes of a cartaporte20:DerechosDePaso element and reading them back the same way;
 * TransporteFerroviario creates one instance for each such element it finds.
 */
package com.belnovio.aux.auX.AUx.Aux.cartaporte20;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

public class DerechosDePaso extends XmlNode {

  String tipoDerechoDePaso;
  String kilometrajePagado;

  public String getTipoDerechoDePaso() {
    return tipoDerechoDePaso;
  }

  public void setTipoDerechoDePaso(String tipoDerechoDePaso) {
    this.tipoDerechoDePaso = tipoDerechoDePaso;
  }

  public String getKilometrajePagado() {
    return kilometrajePagado;
  }

  public void setKilometrajePagado(String kilometrajePagado) {
    this.kilometrajePagado = kilometrajePagado;
  }

  @Override
  public void writeXml(Element parent) {
    if (parent == null)
      throw new RuntimeException("Elemento parent es nulo para DerechosDePasoCartaPorte20");
    Element element = parent.appendElement("cartaporte20:DerechosDePaso");
    writeRequiredAttr(element, "TipoDerechoDePaso", getTipoDerechoDePaso());
    writeRequiredAttr(element, "KilometrajePagado", getKilometrajePagado());
  }

  @Override
  public XmlReadable readXml(Element element) {
    return read(element);
  }

  /**
   * No number parsing happens, so KilometrajePagado round-trips as the exact text, for example
   * 120.50 stays 120.50.
   */
  public DerechosDePaso read(Element element) {
    setTipoDerechoDePaso(readRequiredAttr(element, "TipoDerechoDePaso"));
    setKilometrajePagado(readRequiredAttr(element, "KilometrajePagado"));
    return this;
  }
}
