/*
 * Models the trial balance report as XML. writeXml emits a BCE:Balanza element with the header
 * attributes and one BCE:Ctas child per account, and parse fills this object back from such an
 * element. RFC, month, year, seal, certificate number and certificate are reached through the
 * FiscalReportBase getters and setters. Only the send type, modification date and account list are
 * held here. Each parse call builds a fresh account list, replacing any accounts that were set
 * before.
 */
package com.belnovio.aux.Aux.aux.balance;

import com.belnovio.aux.Aux.base.FiscalReportBase;
import com.belnovio.aux.base.XmlReadable;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Element;

/**
 * Reporte fiscal de BalanzaComprobación
 */
public class Balanza extends FiscalReportBase {
  public static final String VERSION = "1.3";
  /**
   * Used by parse to build its jsoup selector, where "BCE|Ctas" matches elements whose tag name is
   * "BCE:Ctas".
   */
  public static final String PREFIX = "BCE";
  public static final String NAMESPACE = "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/BalanzaComprobacion";
  public static final String SCHEMA_LOCATION = "http://www.sat.gob.mx/esquemas/ContabilidadE/1_3/BalanzaComprobacion/BalanzaComprobacion_1_3.xsd";


  String tipoEnvio;
  String fechaModBal;
  /**
   * Must be non-null before writeXml, whose loop iterates it without a check. An empty list writes
   * a Balanza element with no account children.
   */
  List<BalanzaCuenta> cuentas;

  /**
   * Passes the same "1.3" string that VERSION holds to the base constructor.
   */
  public Balanza() {
    super("1.3");
  }

  public String getTipoEnvio() {
    return this.tipoEnvio;
  }

  public void setTipoEnvio(String tipoEnvio) {
    this.tipoEnvio = tipoEnvio;
  }

  public String getFechaModBal() {
    return fechaModBal;
  }

  public void setFechaModBal(String value) {
    this.fechaModBal = value;
  }


  public List<BalanzaCuenta> getCuentas() {
    return cuentas;
  }

  public void setCuentas(List<BalanzaCuenta> value) {
    this.cuentas = value;
  }


  /**
   * Header attributes come first, in call order. Account children follow in list order, each
   * appended by BalanzaCuenta.writeXml under the new element.
   */
  @Override
  public void writeXml(Element parent) {
    if (parent == null) {
      throw new RuntimeException("Elemento parent es nulo para Balanza13");
    }
    Element elem = this.appendNamespaced(parent, "BCE:Balanza");
    this.writeRequiredAttr(elem, "Version", this.getVersion());
    this.writeRequiredAttr(elem, "RFC", this.getRfc());
    this.writeRequiredAttr(elem, "Mes", this.getMonth());
    this.writeRequiredAttr(elem, "Anio", this.getYear());
    this.writeRequiredAttr(elem, "TipoEnvio", this.getTipoEnvio());
    this.writeOptionalAttr(elem, "FechaModBal", this.getFechaModBal());
    this.writeOptionalAttr(elem, "Sello", this.getSeal());
    this.writeOptionalAttr(elem, "noCertificado", this.getNoCertificate());
    this.writeOptionalAttr(elem, "Certificado", this.getCertificate());
    for (BalanzaCuenta cuenta : this.getCuentas()) {
      cuenta.writeXml(elem);
    }
  }

  /**
   * Collects only BCE:Ctas elements whose direct parent is a BCE:Balanza, parsing each into a new
   * BalanzaCuenta in document order. It returns this so the call can be chained.
   */
  public Balanza parse(Element elem) {
    this.readNamespaces(elem);
    this.setRfc(this.readRequiredAttr(elem, "RFC"));
    this.setMonth(this.readRequiredAttr(elem, "Mes"));
    this.setYear(this.readRequiredAttr(elem, "Anio"));
    this.setTipoEnvio(this.readOptionalAttr(elem, "TipoEnvio"));
    this.setFechaModBal(this.readOptionalAttr(elem, "FechaModBal"));
    this.setSeal(this.readOptionalAttr(elem, "Sello"));
    this.setNoCertificate(this.readOptionalAttr(elem, "noCertificado"));
    this.setCertificate(this.readOptionalAttr(elem, "Certificado"));
    this.setCuentas(new ArrayList<>());
    for (Element src : elem.select(PREFIX + "|" + "Balanza" + " > " + PREFIX + "|" + "Ctas")) {
      this.getCuentas().add(new BalanzaCuenta().parse(src));
    }
    return this;
  }

  /**
   * Delegates to parse, so callers using the XmlReadable interface get the same filled Balanza.
   */
  @Override
  public XmlReadable readXml(Element elem) {
    return this.parse(elem);
  }
}
