/*
 * Maps the issuer's RFC, name and tax regime to the RfcE, NomDenRazSocE and RegimenFiscalE
 * attributes of retenciones:Emisor, and back. The RFC and name getters override PairNode, so code
 * that only sees a PairNode, such as Retenciones.getEmisorNode, reads the same values.
 */
package com.belnovio.aux.retenciones.v20;

import com.belnovio.aux.base.PairNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

/**
 * EmisorRET20 - EmisorRET20 Node for RET 2.0
 */
public class Emisor extends PairNode {
  String rfc;
  String nombre;
  String regimenFiscal;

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

  public String getRegimenFiscal() {
    return regimenFiscal;
  }

  public void setRegimenFiscal(String regimenFiscal) {
    this.regimenFiscal = regimenFiscal;
  }

  @Override
  public void writeXml(Element parent) {
    if (parent == null) {
      throw new RuntimeException("Elemento parent es nulo para EmisorRET20");
    } else {
      Element e = parent.appendElement("retenciones:Emisor");
      // All three attributes are written through the required-attribute helper, matching
      // parseFrom, which reads each of them as required.
      writeRequiredAttr(e, "RfcE", getRfc());
      writeRequiredAttr(e, "NomDenRazSocE", getNombre());
      writeRequiredAttr(e, "RegimenFiscalE", getRegimenFiscal());
    }
  }

  public Emisor parseFrom(Element element) {
    this.setRfc(readRequiredAttr(element, "RfcE"));
    this.setNombre(readRequiredAttr(element, "NomDenRazSocE"));
    this.setRegimenFiscal(readRequiredAttr(element, "RegimenFiscalE"));
    return this;
  }

  @Override
  public XmlReadable readXml(Element parent) {
    return parseFrom(parent);
  }
}
