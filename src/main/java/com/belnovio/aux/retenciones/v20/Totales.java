/*
 * Holds the document totals: the operation, taxed, exempt and withheld amounts, two optional
 * results, and a list of withheld-tax lines. writeXml writes the attributes and then appends each
 * ImpuestoRetenido as a child of the new retenciones:Totales element. parseFrom reads the
 * attributes and builds one ImpuestoRetenido per ImpRetenidos element found beneath it, in
 * document order.
 */
package com.belnovio.aux.retenciones.v20;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Totales - Totales Node for RET 2.0
 */
public class Totales extends XmlNode {
  String montoOperacion;
  String montoGravado;
  String montoExento;
  String montoRetenido;
  String utilidadBimestral;
  String isrCorrespondiente;
  /**
   * Stays null when parsing finds no ImpRetenidos element; a null list and an empty list are
   * written the same way, with no children.
   */
  List<ImpuestoRetenido> impuestosRetenidos;

  public String getMontoOperacion() {
    return montoOperacion;
  }

  public void setMontoOperacion(String montoOperacion) {
    this.montoOperacion = montoOperacion;
  }

  public String getMontoGravado() {
    return montoGravado;
  }

  public void setMontoGravado(String montoGravado) {
    this.montoGravado = montoGravado;
  }

  public String getMontoExento() {
    return montoExento;
  }

  public void setMontoExento(String montoExento) {
    this.montoExento = montoExento;
  }

  public String getMontoRetenido() {
    return montoRetenido;
  }

  public void setMontoRetenido(String montoRetenido) {
    this.montoRetenido = montoRetenido;
  }

  public String getUtilidadBimestral() {
    return utilidadBimestral;
  }

  public void setUtilidadBimestral(String utilidadBimestral) {
    this.utilidadBimestral = utilidadBimestral;
  }

  public String getIsrCorrespondiente() {
    return isrCorrespondiente;
  }

  public void setIsrCorrespondiente(String isrCorrespondiente) {
    this.isrCorrespondiente = isrCorrespondiente;
  }

  public List<ImpuestoRetenido> getImpuestosRetenidos() {
    return impuestosRetenidos;
  }

  public void setImpuestosRetenidos(List<ImpuestoRetenido> impuestosRetenidos) {
    this.impuestosRetenidos = impuestosRetenidos;
  }

  @Override
  public void writeXml(Element parent) {
    if (parent == null) {
      throw new RuntimeException("Elemento parent es nulo para TotalesRET20");
    } else {
      Element e = parent.appendElement("retenciones:Totales");
      // These four totals are required, while UtilidadBimestral and ISRCorrespondiente are
      // optional, the same split parseFrom uses. No check ties MontoTotRet to the sum of the
      // lines' MontoRet values.
      writeRequiredAttr(e, "MontoTotOperacion", getMontoOperacion());
      writeRequiredAttr(e, "MontoTotGrav", getMontoGravado());
      writeRequiredAttr(e, "MontoTotExent", getMontoExento());
      writeRequiredAttr(e, "MontoTotRet", getMontoRetenido());
      writeOptionalAttr(e, "UtilidadBimestral", getUtilidadBimestral());
      writeOptionalAttr(e, "ISRCorrespondiente", getIsrCorrespondiente());
      if (getImpuestosRetenidos() != null && getImpuestosRetenidos().size() > 0) {
        // Lines are appended after the attributes, in list order.
        getImpuestosRetenidos().forEach(n -> n.writeXml(e));
      }
    }
  }

  public Totales parseFrom(Element element) {
    setMontoOperacion(readRequiredAttr(element, "MontoTotOperacion"));
    setMontoGravado(readRequiredAttr(element, "MontoTotGrav"));
    setMontoExento(readRequiredAttr(element, "MontoTotExent"));
    setMontoRetenido(readRequiredAttr(element, "MontoTotRet"));
    setUtilidadBimestral(readOptionalAttr(element, "UtilidadBimestral"));
    setIsrCorrespondiente(readOptionalAttr(element, "ISRCorrespondiente"));
    // select searches all descendants, not only direct children, and returns matches in document
    // order.
    Elements contents = element.select("retenciones|ImpRetenidos");
    if (contents.size() > 0) {
      // The list is created only when at least one line exists; two ImpRetenidos elements give a
      // list of two entries in the order they appear. When lines exist, any list already set is
      // replaced rather than extended.
      setImpuestosRetenidos(new ArrayList<>());
      for (int i = 0; i < contents.size(); i++) {
        var impuestoNode = contents.get(i);
        getImpuestosRetenidos().add(new ImpuestoRetenido().parseFrom(impuestoNode));
      }
    }
    return this;
  }

  @Override
  public XmlReadable readXml(Element parent) {
    return parseFrom(parent);
  }
}
