/*
 * Carries the reporting period (start month, end month and fiscal year) as three required
 * attributes of retenciones:Periodo, written by writeXml and read back by parseFrom under the same
 * names.
 */
package com.belnovio.aux.retenciones.v20;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

/**
 * PeriodoRET20 - PeriodoRET20 Node for RET 2.0
 */
public class Periodo extends XmlNode {
  String mesInicial;
  String mesFinal;
  String ejercicio;

  public String getMesInicial() {
    return mesInicial;
  }

  public void setMesInicial(String mesInicial) {
    this.mesInicial = mesInicial;
  }

  public String getMesFinal() {
    return mesFinal;
  }

  public void setMesFinal(String mesFinal) {
    this.mesFinal = mesFinal;
  }

  public String getEjercicio() {
    return ejercicio;
  }

  public void setEjercicio(String ejercicio) {
    this.ejercicio = ejercicio;
  }

  @Override
  public void writeXml(Element parent) {
    if (parent == null) {
      throw new RuntimeException("Elemento parent es nulo para PeriodoRET20");
    } else {
      Element e = parent.appendElement("retenciones:Periodo");
      // Values are stored as strings and written as given; nothing here checks that MesIni is not
      // after MesFin or that the year is numeric.
      writeRequiredAttr(e, "MesIni", getMesInicial());
      writeRequiredAttr(e, "MesFin", getMesFinal());
      writeRequiredAttr(e, "Ejercicio", getEjercicio());
    }
  }

  /**
   * Reads from the element it is handed, not from a child, so the caller must pass the Periodo
   * node itself; Retenciones selects it as a direct child.
   */
  public Periodo parseFrom(Element element) {
    setMesInicial(readRequiredAttr(element, "MesIni"));
    setMesFinal(readRequiredAttr(element, "MesFin"));
    setEjercicio(readRequiredAttr(element, "Ejercicio"));
    return this;
  }

  @Override
  public XmlReadable readXml(Element parent) {
    return parseFrom(parent);
  }
}
