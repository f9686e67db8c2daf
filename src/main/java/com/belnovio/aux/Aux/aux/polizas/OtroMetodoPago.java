/*
 * Represents a payment entry identified by a MetPagoPol code, date, beneficiary, RFC and amount,
 * and converts it to and from a PLZ:OtrMetodoPago element. The first five attributes go through
 * the required helpers, and Moneda and TipCamb through the optional ones, in both writeXml and
 * parse. All values stay strings exactly as read or set.
 */
package com.belnovio.aux.Aux.aux.polizas;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

public class OtroMetodoPago extends XmlNode {
  /**
   * Written as MetPagoPol. The code is passed through as-is, with no check against any list of
   * allowed values.
   */
  String metPagoPol;
  String fecha;
  String benef;
  String rfc;
  String monto;
  String moneda;
  String tipCamb;

  public String getMetPagoPol() {
    return metPagoPol;
  }

  public void setMetPagoPol(String value) {
    this.metPagoPol = value;
  }

  public String getFecha() {
    return fecha;
  }

  public void setFecha(String value) {
    this.fecha = value;
  }

  public String getBenef() {
    return benef;
  }

  public void setBenef(String value) {
    this.benef = value;
  }

  public String getRfc() {
    return rfc;
  }

  public void setRfc(String value) {
    this.rfc = value;
  }

  public String getMonto() {
    return monto;
  }

  public void setMonto(String value) {
    this.monto = value;
  }

  public String getMoneda() {
    return moneda;
  }

  public void setMoneda(String value) {
    this.moneda = value;
  }

  public String getTipCamb() {
    return tipCamb;
  }

  public void setTipCamb(String value) {
    this.tipCamb = value;
  }


  @Override
  public void writeXml(Element parent) {
    if (parent == null) {
      throw new RuntimeException("Elemento parent es nulo para PolizasOtroMetodoPago");
    }
    // The tag must stay OtrMetodoPago to match the "PLZ|OtrMetodoPago" selector in
    // Transaccion.parse.
    Element elem = parent.appendElement("PLZ:OtrMetodoPago");
    this.writeRequiredAttr(elem, "MetPagoPol", this.getMetPagoPol());
    this.writeRequiredAttr(elem, "Fecha", this.getFecha());
    this.writeRequiredAttr(elem, "Benef", this.getBenef());
    this.writeRequiredAttr(elem, "RFC", this.getRfc());
    this.writeRequiredAttr(elem, "Monto", this.getMonto());
    this.writeOptionalAttr(elem, "Moneda", this.getMoneda());
    this.writeOptionalAttr(elem, "TipCamb", this.getTipCamb());
  }

  /**
   * Returns this so that Transaccion.parse can create and fill an entry in one expression. It
   * reads the same seven attribute names that writeXml writes.
   */
  public OtroMetodoPago parse(Element elem) {
    this.setMetPagoPol(this.readRequiredAttr(elem, "MetPagoPol"));
    this.setFecha(this.readRequiredAttr(elem, "Fecha"));
    this.setBenef(this.readRequiredAttr(elem, "Benef"));
    this.setRfc(this.readRequiredAttr(elem, "RFC"));
    this.setMonto(this.readRequiredAttr(elem, "Monto"));
    this.setMoneda(this.readOptionalAttr(elem, "Moneda"));
    this.setTipCamb(this.readOptionalAttr(elem, "TipCamb"));
    return this;
  }

  @Override
  public XmlReadable readXml(Element elem) {
    return this.parse(elem);
  }
}
