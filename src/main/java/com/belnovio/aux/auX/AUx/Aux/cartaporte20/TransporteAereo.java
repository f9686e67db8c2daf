/*
 * Carries the twelve string values of an air-transport record and maps them onto the attributes of
 * a cartaporte20:TransporteAereo element. writeXml appends that element to a caller-supplied
 * parent and sets the attributes in a fixed order. Six go through writeRequiredAttr and six
 * through writeOptionalAttr. parseXml reads the same attribute names back into the fields and
 * returns this instance, and readXml forwards to it.
 */
package com.belnovio.aux.auX.AUx.Aux.cartaporte20;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;
import org.jsoup.nodes.Element;

public class TransporteAereo extends XmlNode  {
  String permSct;
  String numPermisoSct;
  String matriculaAeronave;
  String nombreAseguradora;
  String numPolizaSeguro;
  String numeroGuia;
  String lugarContrato;
  String codigoTransportista;
  String rfcEmbarcador;
  String numRegIdTribEmbarcador;
  String residenciaFiscalEmbarcador;
  String nombreEmbarcador;

  public String getPermSct() {
    return permSct;
  }

  public void setPermSct(String permSct) {
    this.permSct = permSct;
  }

  public String getNumPermisoSct() {
    return numPermisoSct;
  }

  public void setNumPermisoSct(String numPermisoSct) {
    this.numPermisoSct = numPermisoSct;
  }

  public String getMatriculaAeronave() {
    return matriculaAeronave;
  }

  public void setMatriculaAeronave(String matriculaAeronave) {
    this.matriculaAeronave = matriculaAeronave;
  }

  public String getNombreAseguradora() {
    return nombreAseguradora;
  }

  public void setNombreAseguradora(String nombreAseguradora) {
    this.nombreAseguradora = nombreAseguradora;
  }

  public String getNumPolizaSeguro() {
    return numPolizaSeguro;
  }

  public void setNumPolizaSeguro(String numPolizaSeguro) {
    this.numPolizaSeguro = numPolizaSeguro;
  }

  public String getNumeroGuia() {
    return numeroGuia;
  }

  public void setNumeroGuia(String numeroGuia) {
    this.numeroGuia = numeroGuia;
  }

  public String getLugarContrato() {
    return lugarContrato;
  }

  public void setLugarContrato(String lugarContrato) {
    this.lugarContrato = lugarContrato;
  }

  public String getCodigoTransportista() {
    return codigoTransportista;
  }

  public void setCodigoTransportista(String codigoTransportista) {
    this.codigoTransportista = codigoTransportista;
  }

  public String getRfcEmbarcador() {
    return rfcEmbarcador;
  }

  public void setRfcEmbarcador(String rfcEmbarcador) {
    this.rfcEmbarcador = rfcEmbarcador;
  }

  public String getNumRegIdTribEmbarcador() {
    return numRegIdTribEmbarcador;
  }

  public void setNumRegIdTribEmbarcador(String numRegIdTribEmbarcador) {
    this.numRegIdTribEmbarcador = numRegIdTribEmbarcador;
  }

  public String getResidenciaFiscalEmbarcador() {
    return residenciaFiscalEmbarcador;
  }

  public void setResidenciaFiscalEmbarcador(String residenciaFiscalEmbarcador) {
    this.residenciaFiscalEmbarcador = residenciaFiscalEmbarcador;
  }

  public String getNombreEmbarcador() {
    return nombreEmbarcador;
  }

  public void setNombreEmbarcador(String nombreEmbarcador) {
    this.nombreEmbarcador = nombreEmbarcador;
  }

  @Override
  public void writeXml(Element parent) {
    // Checked before anything is appended, so a null parent leaves no partial output and reports
    // which node was being written.
    if (parent == null)
      throw new RuntimeException("Elemento parent es nulo para TransporteAereoCartaPorte20");
    // Several attribute names are shortened forms (NombreAseg, NumRegIdTribEmbarc,
    // ResidenciaFiscalEmbarc). They must stay identical to the names parseXml reads, or a value
    // written here would not be found when the XML is read back.
    Element node = parent.appendElement("cartaporte20:TransporteAereo");
    // jsoup keeps attributes in insertion order, so reordering these calls reorders the attributes
    // in the emitted element.
    writeOptionalAttr(node, "PermSCT", getPermSct());
    writeOptionalAttr(node, "NumPermisoSCT", getNumPermisoSct());
    writeRequiredAttr(node, "MatriculaAeronave", getMatriculaAeronave());
    writeOptionalAttr(node, "NombreAseg", getNombreAseguradora());
    writeOptionalAttr(node, "NumPolizaSeguro", getNumPolizaSeguro());
    writeRequiredAttr(node, "NumeroGuia", getNumeroGuia());
    writeRequiredAttr(node, "LugarContrato", getLugarContrato());
    writeOptionalAttr(node, "CodigoTransportista", getCodigoTransportista());
    writeOptionalAttr(node, "RFCEmbarcador", getRfcEmbarcador());
    writeRequiredAttr(node, "NumRegIdTribEmbarc", getNumRegIdTribEmbarcador());
    writeRequiredAttr(node, "ResidenciaFiscalEmbarc", getResidenciaFiscalEmbarcador());
    writeRequiredAttr(node, "NombreEmbarcador", getNombreEmbarcador());
  }

  /**
   * Sets all twelve fields from the element's attributes, replacing values from any earlier setter
   * call or parse. Only NumeroGuia and ResidenciaFiscalEmbarc are read through readRequiredAttr
   * here; the other ten use readOptionalAttr.
   */
  public TransporteAereo parseXml(Element ta) {
    setPermSct(readOptionalAttr(ta, "PermSCT"));
    setNumPermisoSct(readOptionalAttr(ta, "NumPermisoSCT"));
    setMatriculaAeronave(readOptionalAttr(ta, "MatriculaAeronave"));
    setNombreAseguradora(readOptionalAttr(ta, "NombreAseg"));
    setNumPolizaSeguro(readOptionalAttr(ta, "NumPolizaSeguro"));
    setNumeroGuia(readRequiredAttr(ta, "NumeroGuia"));
    setLugarContrato(readOptionalAttr(ta, "LugarContrato"));
    setCodigoTransportista(readOptionalAttr(ta, "CodigoTransportista"));
    setRfcEmbarcador(readOptionalAttr(ta, "RFCEmbarcador"));
    setNumRegIdTribEmbarcador(readOptionalAttr(ta, "NumRegIdTribEmbarc"));
    setResidenciaFiscalEmbarcador(readRequiredAttr(ta, "ResidenciaFiscalEmbarc"));
    setNombreEmbarcador(readOptionalAttr(ta, "NombreEmbarcador"));
    return this;
  }

  @Override
  public XmlReadable readXml(Element in) {
    return parseXml(in);
  }
}
