/*
 * Wraps a list of Remolque trailers in a cartaporte20:Remolques element, writing each trailer
 * inside it in list order and, on read, appending one parsed Remolque per matching descendant.
 */
package com.belnovio.aux.auX.AUx.Aux.cartaporte20;

import java.util.ArrayList;
import java.util.List;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class Remolques extends XmlNode {

  List<Remolque> remolques;

  /**
   * The list starts empty rather than null, so writeXml can iterate it and read can append to it.
   */
  public Remolques() {
    remolques = new ArrayList<>();
  }

  public List<Remolque> getRemolques() {
    return remolques;
  }

  public void setRemolques(List<Remolque> remolques) {
    this.remolques = remolques;
  }

  @Override
  public void writeXml(Element parent) {
    if (parent == null)
      throw new RuntimeException("Elemento parent es nulo para RemolquesCartaPorte20");
    Element element = parent.appendElement("cartaporte20:Remolques");
    getRemolques().forEach(item -> item.writeXml(element));
  }

  @Override
  public XmlReadable readXml(Element element) {
    return read(element);
  }

  /**
   * read adds to the current list rather than replacing it, so reading twice into one instance
   * keeps the trailers from both calls.
   */
  public Remolques read(Element element) {
    Elements elements = element.select("cartaporte20|Remolque");
    for (Element child : elements)
      getRemolques().add(new Remolque().parseXml(child));
    return this;
  }
}
