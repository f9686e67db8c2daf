package com.belnovio.aux.cartaporte31;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/** 3.1 Nodo para registrar los regímenes aduaneros de las mercancías. */
public class RegimenesAduaneros extends XmlNode {

  /*
   * Atributos
   */
  List<RegimenAduanero> regimenes;

  /**
   * Starts with an empty list so writeXml and loadFrom can use it without a null check. A null set
   * through setRegimenes makes both throw.
   */
  public RegimenesAduaneros() {
    this.regimenes = new ArrayList<>();
  }

  /** Incorpora los regímenes aduaneros de las mercancías. */
  public List<RegimenAduanero> getRegimenes() {
    return regimenes;
  }

  public void setRegimenes(List<RegimenAduanero> regimenes) {
    this.regimenes = regimenes;
  }

  /**
   * Escribe el fragmento XML del nodo.
   *
   * @param parent Elemento XML en el que se escribe el nodo.
   */
  @Override
  public void writeXml(final Element parent) {
    if (parent == null) {
      throw new RuntimeException("Elemento parent es nulo para RegimenesAduanerosCartaPorte31");
    }
    final var g = parent.appendElement("cartaporte31:RegimenesAduaneros");
    this.getRegimenes().forEach(r -> r.writeXml(g));
  }

  /**
   * Collects every descendant RegimenAduaneroCCP in document order and appends to the current
   * list, so repeated loads accumulate.
   */
  public RegimenesAduaneros loadFrom(Element element) {
    Elements regimenes = element.select("cartaporte31|RegimenAduaneroCCP");
    for (Element regimen : regimenes) {
      this.getRegimenes().add((new RegimenAduanero()).fromElement(regimen));
    }
    return this;
  }

  @Override
  public XmlReadable readXml(Element parent) {
    return this.loadFrom(parent);
  }


}
