/*
 * Represents one account line of the trial balance. writeXml appends a BCE:Ctas element carrying
 * the account number, opening balance, debits, credits and closing balance, and parse reads those
 * attributes back into the fields. Every value stays the string found in the XML, with no numeric
 * conversion and no check that the balances add up.
 */
package com.belnovio.aux.Aux.aux.balance;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

public class BalanzaCuenta extends XmlNode {
  String numCta;
  String saldoIni;
  String debe;
  String haber;
  String saldoFin;

  public String getNumCta() {
    return numCta;
  }

  public void setNumCta(String value) {
    this.numCta = value;
  }

  public String getSaldoIni() {
    return saldoIni;
  }

  public void setSaldoIni(String value) {
    this.saldoIni = value;
  }

  public String getDebe() {
    return debe;
  }

  public void setDebe(String value) {
    this.debe = value;
  }

  public String getHaber() {
    return haber;
  }

  public void setHaber(String value) {
    this.haber = value;
  }

  public String getSaldoFin() {
    return saldoFin;
  }

  public void setSaldoFin(String value) {
    this.saldoFin = value;
  }

  @Override
  public void writeXml(Element parent) {
    if (parent == null) {
      throw new RuntimeException("Elemento parent es nulo para BalanzaCuenta13");
    }
    // The BCE prefix is part of the tag name itself, and this element adds no namespace
    // declaration of its own.
    Element elem = parent.appendElement("BCE:Ctas");
    this.writeRequiredAttr(elem, "NumCta", this.getNumCta());
    this.writeRequiredAttr(elem, "SaldoIni", this.getSaldoIni());
    this.writeRequiredAttr(elem, "Debe", this.getDebe());
    this.writeRequiredAttr(elem, "Haber", this.getHaber());
    this.writeRequiredAttr(elem, "SaldoFin", this.getSaldoFin());
  }

  /**
   * Returns this so that Balanza.parse can create and fill each account in one expression.
   */
  public BalanzaCuenta parse(Element elem) {
    this.setNumCta(this.readRequiredAttr(elem, "NumCta"));
    this.setSaldoIni(this.readRequiredAttr(elem, "SaldoIni"));
    this.setDebe(this.readOptionalAttr(elem, "Debe"));
    this.setHaber(this.readRequiredAttr(elem, "Haber"));
    this.setSaldoFin(this.readRequiredAttr(elem, "SaldoFin"));
    return this;
  }

  @Override
  public XmlReadable readXml(Element elem) {
    return this.parse(elem);
  }
}
