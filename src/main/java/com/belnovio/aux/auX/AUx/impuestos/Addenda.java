/*
 * Keeps an addenda's content without a specific model: each direct child is loaded into a
 * GenericNode on reading and written back under a new cfdi:Addenda element.
 */
package com.belnovio.aux.auX.AUx.impuestos;

import java.util.stream.Collectors;

import org.jsoup.nodes.Element;

import com.belnovio.aux.base.ChildrenHolder;
import com.belnovio.aux.base.GenericNode;
import com.belnovio.aux.base.XmlReadable;

public class Addenda extends ChildrenHolder {

  @Override
  public void writeXml(Element parent) {
    if (parent == null) {
      throw new RuntimeException("Elemento parent es nulo para AddendaCFDI40");
    }
    Element node = parent.appendElement("cfdi:Addenda");
    getChildren().forEach(child -> child.writeXml(node));
  }

  /**
   * Builds a fresh list from the direct children in document order and hands it to setChildren;
   * nested content is left to GenericNode.loadFrom.
   */
  public Addenda fromElement(Element elem) {
    setChildren(
        elem.children().stream()
            .map(child -> new GenericNode().loadFrom(child))
            .collect(Collectors.toList())
    );
    return this;
  }

  @Override
  public XmlReadable readXml(Element elem) {
    return fromElement(elem);
  }

}
