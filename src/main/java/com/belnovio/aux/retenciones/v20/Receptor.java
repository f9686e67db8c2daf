/*
 * Models the recipient, who is either domestic or foreign: the NacionalidadR attribute sits on
 * retenciones:Receptor, and the identifying data goes into a single Nacional or Extranjero child.
 * writeXml picks the child from the nacionalidad value, while parseFrom fills fields from
 * whichever children it finds, regardless of that value.
 */
package com.belnovio.aux.retenciones.v20;

import com.belnovio.aux.base.PairNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

/**
 * ReceptorRET20 - ReceptorRET20 Node for RET 2.0
 */
public class Receptor extends PairNode {
  String nacionalidad;
  String rfc;
  String nombre;
  String curp;
  String domicilioFiscal;
  String numRegIdTrib;

  public String getNacionalidad() {
    return nacionalidad;
  }

  public void setNacionalidad(String nacionalidad) {
    this.nacionalidad = nacionalidad;
  }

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

  public String getCurp() {
    return curp;
  }

  public void setCurp(String curp) {
    this.curp = curp;
  }

  public String getDomicilioFiscal() {
    return domicilioFiscal;
  }

  public void setDomicilioFiscal(String domicilioFiscal) {
    this.domicilioFiscal = domicilioFiscal;
  }

  public String getNumRegIdTrib() {
    return numRegIdTrib;
  }

  public void setNumRegIdTrib(String numRegIdTrib) {
    this.numRegIdTrib = numRegIdTrib;
  }

  @Override
  public void writeXml(Element parent) {
    if (parent == null) {
      throw new RuntimeException("Elemento parent es nulo para ReceptorRET20");
    } else {
      Element e = parent.appendElement("retenciones:Receptor");
      writeRequiredAttr(e, "NacionalidadR", getNacionalidad());
      // This is an exact, case-sensitive match, so null or any other text, such as "nacional",
      // takes the Extranjero branch. The literal is the receiver, so a null nacionalidad does not
      // throw here.
      if ("Nacional".equals(getNacionalidad())) {
        Element eNa = e.appendElement("retenciones:Nacional");
        writeRequiredAttr(eNa, "RfcR", getRfc());
        writeRequiredAttr(eNa, "NomDenRazSocR", getNombre());
        writeOptionalAttr(eNa, "CurpR", getCurp());
        writeRequiredAttr(eNa, "DomicilioFiscalR", getDomicilioFiscal());
      } else {
        Element eEx = e.appendElement("retenciones:Extranjero");
        // In this branch rfc, curp and domicilioFiscal are not written, just as numRegIdTrib is
        // never written in the Nacional branch.
        writeOptionalAttr(eEx, "NumRegIdTribR", getNumRegIdTrib());
        writeRequiredAttr(eEx, "NomDenRazSocR", getNombre());
      }
    }
  }

  public Receptor parseFrom(Element element) {
    setNacionalidad(readRequiredAttr(element, "NacionalidadR"));
    // The search covers all descendants and keeps the first match. NacionalidadR is not consulted,
    // so a Nacional child is read even when the attribute says Extranjero.
    var neE = element.select("retenciones|Nacional").first();
    if (neE != null) {
      setRfc(readRequiredAttr(neE, "RfcR"));
      setNombre(readRequiredAttr(neE, "NomDenRazSocR"));
      setCurp(readOptionalAttr(neE, "CurpR"));
      setDomicilioFiscal(readRequiredAttr(neE, "DomicilioFiscalR"));
    }
    var eeX = element.select("retenciones|Extranjero").first();
    if (eeX != null) {
      setNumRegIdTrib(readOptionalAttr(eeX, "NumRegIdTribR"));
      // When both children exist, the Extranjero name overwrites the one read from Nacional,
      // because this block runs second.
      setNombre(readRequiredAttr(eeX, "NomDenRazSocR"));
    }
    return this;
  }

  @Override
  public XmlReadable readXml(Element parent) {
    return parseFrom(parent);
  }
}
