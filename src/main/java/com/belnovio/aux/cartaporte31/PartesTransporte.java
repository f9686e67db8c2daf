package com.belnovio.aux.cartaporte31;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

/** 3.1 Nodo para registrar las partes del transporte. */
public class PartesTransporte extends XmlNode {

  String parteTransporte;

  /** Incorpora la clave de la parte de transporte. */
  public String getParteTransporte() {
    return parteTransporte;
  }

  public void setParteTransporte(String parteTransporte) {
    this.parteTransporte = parteTransporte;
  }

  /**
   * Escribe el fragmento XML del nodo.
   *
   * @param parent Elemento XML en el que se escribe el nodo.
   */
  @Override
  public void writeXml(final Element parent) {
    if (parent == null) {
      throw new RuntimeException("Elemento parent es nulo para PartesTransporteCartaPorte30");
    }
    // Writes a single required ParteTransporte attribute, with no children.
    final var e = parent.appendElement("cartaporte31:PartesTransporte");
    this.writeRequiredAttr(e, "ParteTransporte", this.getParteTransporte());
  }

  /**
   * Reads the attribute from the element itself and does not search descendants.
   */
  public PartesTransporte loadFrom(Element element) {
    this.setParteTransporte(this.readRequiredAttr(element, "ParteTransporte"));
    return this;
  }

  /**
   * Receives the PartesTransporte element itself.
   */
  @Override
  public XmlReadable readXml(Element parent) {
    return this.loadFrom(parent);
  }


}
