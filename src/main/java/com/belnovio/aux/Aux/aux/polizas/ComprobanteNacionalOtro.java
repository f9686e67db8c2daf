/*
 * Holds a national voucher reference identified by a series and folio pair, not by a UUID, and
 * converts it to and from a PLZ:CompNalOtr element. Of the two identifiers, only the series is
 * optional. The folio, RFC and total are required, and the currency and exchange rate are
 * optional. The same split applies in writeXml and in parse.
 */
package com.belnovio.aux.Aux.aux.polizas;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

public class ComprobanteNacionalOtro extends XmlNode {
  /**
   * Maps to CFD_CBB_Serie and may be null, since both directions treat it as optional.
   */
  String cfdCbbSerie;
  /**
   * Maps to CFD_CBB_NumFol, the required half of the series and folio pair.
   */
  String cfdCbbNumFol;
  String rfc;
  String montoTotal;
  String moneda;
  String tipCamb;

  public String getCfdCbbSerie() {
    return cfdCbbSerie;
  }

  public void setCfdCbbSerie(String cfdCbbSerie) {
    this.cfdCbbSerie = cfdCbbSerie;
  }

  public String getCfdCbbNumFol() {
    return cfdCbbNumFol;
  }

  public void setCfdCbbNumFol(String value) {
    this.cfdCbbNumFol = value;
  }

  public String getRfc() {
    return rfc;
  }

  public void setRfc(String rfc) {
    this.rfc = rfc;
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

  public void setMoneda(String moneda) {
    this.moneda = moneda;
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
      throw new RuntimeException("Elemento parent es nulo para PolizasComprobanteNacionalOtro13");
    }
    // The tag CompNalOtr is the name that Transaccion.parse selects with "PLZ|CompNalOtr".
    // Renaming one without the other breaks reading back what was written.
    Element elem = parent.appendElement("PLZ:CompNalOtr");
    this.writeOptionalAttr(elem, "CFD_CBB_Serie", this.getCfdCbbSerie());
    this.writeRequiredAttr(elem, "CFD_CBB_NumFol", this.getCfdCbbNumFol());
    this.writeRequiredAttr(elem, "RFC", this.getRfc());
    this.writeRequiredAttr(elem, "MontoTotal", this.getMontoTotal());
    this.writeOptionalAttr(elem, "Moneda", this.getMoneda());
    this.writeOptionalAttr(elem, "TipCamb", this.getTipCamb());
  }

  /**
   * Returns this so that Transaccion.parse can create and fill an entry in one expression. It
   * reads the same six attribute names that writeXml writes.
   */
  public ComprobanteNacionalOtro parse(Element elem) {
    this.setCfdCbbSerie(this.readOptionalAttr(elem, "CFD_CBB_Serie"));
    this.setCfdCbbNumFol(this.readRequiredAttr(elem, "CFD_CBB_NumFol"));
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
