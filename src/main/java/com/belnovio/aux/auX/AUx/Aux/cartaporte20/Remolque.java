/*
 * Holds the two attributes of one cartaporte20:Remolque element and converts them to and from
 * jsoup. writeXml appends that element under a parent and sets SubTipoRem and Placa on it.
 * parseXml, which readXml forwards to, copies the same two attributes back into the fields.
 */
package com.belnovio.aux.auX.AUx.Aux.cartaporte20;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;
import org.jsoup.nodes.Element;

public class Remolque extends XmlNode {
  String subtipoRemolque;
  String placa;

  public String getSubtipoRemolque() {
    return subtipoRemolque;
  }

  public void setSubtipoRemolque(String subtipoRemolque) {
    this.subtipoRemolque = subtipoRemolque;
  }

  public String getPlaca() {
    return placa;
  }

  public void setPlaca(String placa) {
    this.placa = placa;
  }

  @Override
  public void writeXml(Element parent) {
    if (parent == null)
      throw new RuntimeException("Elemento parent es nulo para RemolqueCartaPorte20");
    // appendElement adds a new last child on every call, so writing the same object twice leaves
    // two sibling Remolque elements.
    Element remolque = parent.appendElement("cartaporte20:Remolque");
    writeRequiredAttr(remolque, "SubTipoRem", getSubtipoRemolque());
    writeRequiredAttr(remolque, "Placa", getPlaca());
  }

  /**
   * Overwrites both fields and returns this same instance, so new Remolque().parseXml(e) yields a
   * filled object in one expression.
   */
  public Remolque parseXml(Element node) {
    setSubtipoRemolque(readRequiredAttr(node, "SubTipoRem"));
    setPlaca(readRequiredAttr(node, "Placa"));
    return this;
  }

  @Override
  public XmlReadable readXml(Element in) {
    return parseXml(in);
  }
}
