package com.belnovio.aux.cartaporte31;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/** 3.1 Nodo para registrar los remolques. */
public class Remolques extends XmlNode {

  /*
   * Atributos
   */
  List<Remolque> remolques;

  /**
   * Starts with an empty list so writeXml and loadFrom can use it directly. A null set through
   * setRemolques makes both throw.
   */
  public Remolques() {
    this.remolques = new ArrayList<>();
  }

  /** Especifica los remolques. */
  public List<Remolque> getRemolques() {
    return remolques;
  }

  public void setRemolques(List<Remolque> remolques) {
    this.remolques = remolques;
  }

  /**
   * Escribe el fragmento XML del nodo.
   *
   * @param parent Elemento XML en el que se escribe el nodo.
   */
  @Override
  public void writeXml(final Element parent) {
    if (parent == null) {
      throw new RuntimeException("Elemento parent es nulo para RemolquesCartaPorte31");
    }
    final var e = parent.appendElement("cartaporte31:Remolques");
    // With no entries, an empty Remolques element is still written.
    this.getRemolques().forEach(r -> r.writeXml(e));
  }

  /**
   * Appends to the current list, so loading twice onto one instance keeps the earlier entries.
   */
  public Remolques loadFrom(Element element) {
    Elements remolques = element.select("cartaporte31|Remolque");
    for (Element remolque : remolques) {
      this.getRemolques().add((new Remolque()).fromElement(remolque));
    }
    return this;
  }

  @Override
  public XmlReadable readXml(Element parent) {
    return this.loadFrom(parent);
  }


}
