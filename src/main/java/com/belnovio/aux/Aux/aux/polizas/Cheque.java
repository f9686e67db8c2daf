/*
 * Represents a cheque payment attached to a transaction. When Transaccion.writeXml calls writeXml,
 * it appends a PLZ:Cheque element under the transaction, and parse reads that element's attributes
 * back into the fields. Both directions use the same attribute names and the same split between
 * helpers: BanEmisExt, Moneda and TipCamb are optional, and the other seven are required. Amounts,
 * dates and exchange rates stay strings throughout, so nothing is reformatted or rounded between
 * reading and writing.
 */
package com.belnovio.aux.Aux.aux.polizas;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

public class Cheque extends XmlNode {
  String num;
  /**
   * Written as BanEmisNal through the required writer, while the foreign-bank counterpart below
   * goes through the optional one.
   */
  String banEmisNal;
  String banEmisExt;
  String ctaOri;
  String fecha;
  String benef;
  /**
   * Maps to the uppercase RFC attribute in both writeXml and parse.
   */
  String rfc;
  String monto;
  /**
   * Moneda and TipCamb go through the optional helpers as a pair in both directions.
   */
  String moneda;
  String tipCamb;

  public String getNum() {
    return num;
  }

  public void setNum(String value) {
    this.num = value;
  }

  public String getBanEmisNal() {
    return banEmisNal;
  }

  public void setBanEmisNal(String value) {
    this.banEmisNal = value;
  }

  public String getBanEmisExt() {
    return banEmisExt;
  }

  public void setBanEmisExt(String value) {
    this.banEmisExt = value;
  }

  public String getCtaOri() {
    return ctaOri;
  }

  public void setCtaOri(String value) {
    this.ctaOri = value;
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

  /**
   * Attributes appear in the output in the order of these calls. Reordering them changes the
   * serialized text, but not the set of attributes.
   */
  @Override
  public void writeXml(Element parent) {
    if (parent == null) {
      throw new RuntimeException("Elemento parent es nulo para PolizasCheque13");
    }
    Element elem = parent.appendElement("PLZ:Cheque");
    this.writeRequiredAttr(elem, "Num", this.getNum());
    this.writeRequiredAttr(elem, "BanEmisNal", this.getBanEmisNal());
    this.writeOptionalAttr(elem, "BanEmisExt", this.getBanEmisExt());
    this.writeRequiredAttr(elem, "CtaOri", this.getCtaOri());
    this.writeRequiredAttr(elem, "Fecha", this.getFecha());
    this.writeRequiredAttr(elem, "Benef", this.getBenef());
    this.writeRequiredAttr(elem, "RFC", this.getRfc());
    this.writeRequiredAttr(elem, "Monto", this.getMonto());
    this.writeOptionalAttr(elem, "Moneda", this.getMoneda());
    this.writeOptionalAttr(elem, "TipCamb", this.getTipCamb());
  }

  /**
   * Returns this so that Transaccion.parse can create and fill a Cheque in one expression. It
   * reads the same ten attribute names that writeXml writes.
   */
  public Cheque parse(Element elem) {
    this.setNum(this.readRequiredAttr(elem, "Num"));
    this.setBanEmisNal(this.readRequiredAttr(elem, "BanEmisNal"));
    this.setBanEmisExt(this.readOptionalAttr(elem, "BanEmisExt"));
    this.setCtaOri(this.readRequiredAttr(elem, "CtaOri"));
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
