/*
 * Holds a national invoice reference, identified by UUID, and converts it to and from a
 * PLZ:CompNal element. UUID_CFDI, RFC and MontoTotal go through the required attribute helpers,
 * and Moneda and TipCamb through the optional ones. The split is the same in writeXml and parse.
 */
package com.belnovio.aux.Aux.aux.polizas;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

public class ComprobanteNacional extends XmlNode {
  /**
   * Maps to the attribute UUID_CFDI. The value is kept as a raw string, with no UUID format check
   * here.
   */
  String uuidCfdi;
  String rfc;
  String montoTotal;
  String moneda;
  String tipCamb;

  public String getUuidCfdi() {
    return uuidCfdi;
  }

  public void setUuidCfdi(String value) {
    this.uuidCfdi = value;
  }

  public String getRfc() {
    return rfc;
  }

  public void setRfc(String value) {
    this.rfc = value;
  }

  public String getMontoTotal() {
    return montoTotal;
  }

  public void setMontoTotal(String value) {
    this.montoTotal = value;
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
      throw new RuntimeException("Elemento parent es nulo para PolizasComprobanteNacional13");
    }
    // The tag must stay CompNal to match the "PLZ|CompNal" selector in Transaccion.parse.
    Element elem = parent.appendElement("PLZ:CompNal");
    this.writeRequiredAttr(elem, "UUID_CFDI", this.getUuidCfdi());
    this.writeRequiredAttr(elem, "RFC", this.getRfc());
    this.writeRequiredAttr(elem, "MontoTotal", this.getMontoTotal());
    this.writeOptionalAttr(elem, "Moneda", this.getMoneda());
    this.writeOptionalAttr(elem, "TipCamb", this.getTipCamb());
  }

  /**
   * Returns this so that Transaccion.parse can create and fill an entry in one expression.
   */
  public ComprobanteNacional parse(Element elem) {
    this.setUuidCfdi(this.readRequiredAttr(elem, "UUID_CFDI"));
    this.setRfc(this.readRequiredAttr(elem, "RFC"));
    this.setMontoTotal(this.readRequiredAttr(elem, "MontoTotal"));
    this.setMoneda(this.readOptionalAttr(elem, "Moneda"));
    this.setTipCamb(this.readOptionalAttr(elem, "TipCamb"));
    return this;
  }

  @Override
  public XmlReadable readXml(Element elem) {
    return this.parse(elem);
  }
}
