/*
 * Holds a foreign invoice reference for a transaction and converts it to and from a PLZ:CompExt
 * element. NumFactExt and MontoTotal go through the required attribute helpers. TaxID, Moneda and
 * TipCamb go through the optional ones. This split is the same in writeXml and parse.
 */
package com.belnovio.aux.Aux.aux.polizas;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

public class ComprobanteExtranjero extends XmlNode {
  String numFactExt;
  /**
   * Maps to the attribute "TaxID", spelled with a capital ID. The Java name and the XML name
   * differ in case, so a text search for one will not find the other.
   */
  String taxId;
  String montoTotal;
  String moneda;
  String tipCamb;

  public String getNumFactExt() {
    return numFactExt;
  }

  public void setNumFactExt(String numFactExt) {
    this.numFactExt = numFactExt;
  }

  public String getTaxId() {
    return taxId;
  }

  public void setTaxId(String value) {
    this.taxId = value;
  }

  public String getMontoTotal() {
    return montoTotal;
  }

  public void setMontoTotal(String montoTotal) {
    this.montoTotal = montoTotal;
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
      throw new RuntimeException("Elemento parent es nulo para PolizasComprobanteExtranjero13");
    }
    // The tag CompExt must match the "PLZ|CompExt" selector in Transaccion.parse, or written
    // entries are not read back.
    Element elem = parent.appendElement("PLZ:CompExt");
    this.writeRequiredAttr(elem, "NumFactExt", this.getNumFactExt());
    this.writeOptionalAttr(elem, "TaxID", this.getTaxId());
    this.writeRequiredAttr(elem, "MontoTotal", this.getMontoTotal());
    this.writeOptionalAttr(elem, "Moneda", this.getMoneda());
    this.writeOptionalAttr(elem, "TipCamb", this.getTipCamb());
  }

  /**
   * Uses exactly the five attribute names that writeXml writes. It returns this so
   * Transaccion.parse can create and fill an entry in one expression.
   */
  public ComprobanteExtranjero parse(Element elem) {
    this.setNumFactExt(this.readRequiredAttr(elem, "NumFactExt"));
    this.setTaxId(this.readOptionalAttr(elem, "TaxID"));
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
