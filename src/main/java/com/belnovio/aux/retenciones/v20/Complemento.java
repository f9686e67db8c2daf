/*
 * Holds the retenciones complement section and pulls an optional TimbreFiscalDigital11 stamp out
 * of it. parse, readXml and parseFrom all end in parseFrom, which first runs the base class parse
 * and then looks for the stamp node.
 */
package com.belnovio.aux.retenciones.v20;

import com.belnovio.aux.base.VersionedComplement;
import com.belnovio.aux.base.XmlReadable;
import com.belnovio.aux.cfdi.timbre.TimbreFiscalDigital11;
import com.belnovio.aux.retenciones.base.ComplementoRetenciones;

import org.jsoup.nodes.Element;

/**
 * Complemento - Complemento Node for RET 2.0
 */
public class Complemento extends ComplementoRetenciones {
  TimbreFiscalDigital11 timbreFiscal;

  public TimbreFiscalDigital11 getTimbreFiscal() {
    return timbreFiscal;
  }

  @Override
  public void setTimbre(VersionedComplement complement) {
    // Any complement of another type fails here with a ClassCastException.
    this.timbreFiscal = (TimbreFiscalDigital11) complement;
  }

  public Complemento parseFrom(Element element) {
    ComplementoRetenciones result = super.parse(element);
    // jsoup matches the prefixed tag tfd:TimbreFiscalDigital anywhere under the element, and only
    // the first match is used; without one, the stamp field is left unchanged.
    var ctEl = element.select("tfd|TimbreFiscalDigital").first();
    if (ctEl != null)
      setTimbre(new TimbreFiscalDigital11().parse(ctEl));
    return (Complemento) result;
  }

  @Override
  public ComplementoRetenciones parse(Element element) {
    return parseFrom(element);
  }

  @Override
  public VersionedComplement getTimbre() {
    return getTimbreFiscal();
  }

  @Override
  public XmlReadable readXml(Element parent) {
    return parseFrom(parent);
  }
}
