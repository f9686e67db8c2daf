/*
 * Holds one container's type, empty weight and net cargo weight as strings and moves them to and
 * from a cartaporte20:Contenedor element, writing all three as required attributes in that order.
 */
package com.belnovio.aux.auX.AUx.Aux.cartaporte20;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

public class Contenedor2 extends XmlNode {

  String tipoContenedor;
  String pesoContenedorVacio;
  String pesoNetoMercancia;

  public String getTipoContenedor() {
    return tipoContenedor;
  }

  public void setTipoContenedor(String tipoContenedor) {
    this.tipoContenedor = tipoContenedor;
  }

  public String getPesoContenedorVacio() {
    return pesoContenedorVacio;
  }

  public void setPesoContenedorVacio(String pesoContenedorVacio) {
    this.pesoContenedorVacio = pesoContenedorVacio;
  }

  public String getPesoNetoMercancia() {
    return pesoNetoMercancia;
  }

  public void setPesoNetoMercancia(String pesoNetoMercancia) {
    this.pesoNetoMercancia = pesoNetoMercancia;
  }

  @Override
  public void writeXml(Element parent) {
    if (parent == null)
      throw new RuntimeException("Elemento parent es nulo para ContenedorFerroviarioCartaPorte20");
    // The element is named Contenedor, not Contenedor2, which is the name Carro.read selects when
    // it rebuilds its list.
    Element element = parent.appendElement("cartaporte20:Contenedor");
    writeRequiredAttr(element, "TipoContenedor", getTipoContenedor());
    writeRequiredAttr(element, "PesoContenedorVacio", getPesoContenedorVacio());
    writeRequiredAttr(element, "PesoNetoMercancia", getPesoNetoMercancia());
  }

  @Override
  public XmlReadable readXml(Element element) {
    return read(element);
  }

  /**
   * Values stay text with no numeric parsing, so a weight such as 1500.50 is written back exactly
   * as read; returning this lets Carro add the result in one expression.
   */
  public Contenedor2 read(Element element) {
    setTipoContenedor(readRequiredAttr(element, "TipoContenedor"));
    setPesoContenedorVacio(readRequiredAttr(element, "PesoContenedorVacio"));
    setPesoNetoMercancia(readRequiredAttr(element, "PesoNetoMercancia"));
    return this;
  }
}
