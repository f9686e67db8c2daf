/*
 * Maps the issuer of a comprobante to and from cfdi:Emisor. Rfc, Nombre and RegimenFiscal are
 * required and FacAtrAdquirente is optional; the first three getters also satisfy TaxBaseDetail.
 */
package com.belnovio.aux.auX.AUx.impuestos;

import org.jsoup.nodes.Element;

import com.belnovio.aux.auX.AUx.taxbase.TaxBaseDetail;
import com.belnovio.aux.base.XmlReadable;

public class Emisor extends TaxBaseDetail {

  String rfc;
  String nombre;
  String regimenFiscal;
  String facAtrAdquirente;

  @Override
  public String getRfc() {
    return rfc;
  }

  public void setRfc(String rfc) {
    this.rfc = rfc;
  }

  @Override
  public String getNombre() {
    return nombre;
  }

  public void setNombre(String nombre) {
    this.nombre = nombre;
  }

  @Override
  public String getRegimenFiscal() {
    return regimenFiscal;
  }

  public void setRegimenFiscal(String regimenFiscal) {
    this.regimenFiscal = regimenFiscal;
  }

  /**
   * Not an override, so code that sees the emisor only as a TaxBaseDetail cannot reach this value.
   */
  public String getFacAtrAdquirente() {
    return facAtrAdquirente;
  }

  public void setFacAtrAdquirente(String facAtrAdquirente) {
    this.facAtrAdquirente = facAtrAdquirente;
  }


  @Override
  public void writeXml(Element parent) {
    if (parent == null) {
      throw new RuntimeException("Elemento parent es nulo para EmisorCFDI40");
    }
    // Attributes are written in the same order fromElement reads them, and the required/optional
    // split matches on both sides.
    Element node = parent.appendElement("cfdi:Emisor");
    writeRequiredAttr(node, "Rfc", getRfc());
    writeRequiredAttr(node, "Nombre", getNombre());
    writeRequiredAttr(node, "RegimenFiscal", getRegimenFiscal());
    writeOptionalAttr(node, "FacAtrAdquirente", getFacAtrAdquirente());
  }

  /**
   * Comprobante passes the result of a first() lookup here, which is null when the document has no
   * cfdi:Emisor.
   */
  public Emisor fromElement(Element elem) {
    setRfc(readRequiredAttr(elem, "Rfc"));
    setNombre(readRequiredAttr(elem, "Nombre"));
    setRegimenFiscal(readRequiredAttr(elem, "RegimenFiscal"));
    setFacAtrAdquirente(readOptionalAttr(elem, "FacAtrAdquirente"));
    return this;
  }

  @Override
  public XmlReadable readXml(Element elem) {
    return fromElement(elem);
  }
}
