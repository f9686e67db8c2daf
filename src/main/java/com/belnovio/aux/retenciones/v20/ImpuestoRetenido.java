/*
 * One withheld-tax line inside Totales: base, tax kind, withheld amount and payment type, written
 * as a retenciones:ImpRetenidos child and read back from such an element. Amounts are kept as
 * strings, so whatever text was read or set is written again unchanged, with no numeric parsing or
 * rounding.
 */
package com.belnovio.aux.retenciones.v20;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

/**
 * ImpuestoRetenido - ImpuestoRetenido Node for RET 2.0
 */
public class ImpuestoRetenido extends XmlNode {
  String baseRetencion;
  String impuestoRetenido;
  String montoRetenido;
  String tipoPago;

  public String getBaseRetencion() {
    return baseRetencion;
  }

  public void setBaseRetencion(String baseRetencion) {
    this.baseRetencion = baseRetencion;
  }

  public String getImpuestoRetenido() {
    return impuestoRetenido;
  }

  public void setImpuestoRetenido(String impuestoRetenido) {
    this.impuestoRetenido = impuestoRetenido;
  }

  public String getMontoRetenido() {
    return montoRetenido;
  }

  public void setMontoRetenido(String montoRetenido) {
    this.montoRetenido = montoRetenido;
  }

  public String getTipoPago() {
    return tipoPago;
  }

  public void setTipoPago(String tipoPago) {
    this.tipoPago = tipoPago;
  }

  @Override
  public void writeXml(Element parent) {
    if (parent == null) {
      throw new RuntimeException("Elemento parent es nulo para ImpuestoRetenidoRET20");
    } else {
      Element e = parent.appendElement("retenciones:ImpRetenidos");
      // BaseRet and ImpuestoRet go through the optional helpers on both write and read, while
      // MontoRet and TipoPagoRet are required on both; keep the two sides in step when changing
      // either.
      writeOptionalAttr(e, "BaseRet", getBaseRetencion());
      writeOptionalAttr(e, "ImpuestoRet", getImpuestoRetenido());
      writeRequiredAttr(e, "MontoRet", getMontoRetenido());
      writeRequiredAttr(e, "TipoPagoRet", getTipoPago());
    }
  }

  /**
   * Returns this, so Totales can create and add a parsed line in one expression.
   */
  public ImpuestoRetenido parseFrom(Element element) {
    setBaseRetencion(readOptionalAttr(element, "BaseRet"));
    setImpuestoRetenido(readOptionalAttr(element, "ImpuestoRet"));
    setMontoRetenido(readRequiredAttr(element, "MontoRet"));
    setTipoPago(readRequiredAttr(element, "TipoPagoRet"));
    return this;
  }

  @Override
  public XmlReadable readXml(Element parent) {
    return parseFrom(parent);
  }
}
