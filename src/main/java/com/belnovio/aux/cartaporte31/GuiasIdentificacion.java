package com.belnovio.aux.cartaporte31;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

/** 3.1 Nodo para incorporar guías de identificación de la carta porte. */
public class GuiasIdentificacion extends XmlNode {

  /*
   * Atributos
   */
  String numeroGuia;
  String descripcion;
  String pesoGuia;

  /** Incorpora el número de guía de identificación. */
  public String getNumeroGuia() {
    return this.numeroGuia;
  }

  public void setNumeroGuia(String value) {
    this.numeroGuia = value;
  }

  /** Incorpora la descripción de la guía de identificación. */
  public String getDescripcion() {
    return this.descripcion;
  }

  public void setDescripcion(String value) {
    this.descripcion = value;
  }

  /** Incorpora el peso de la guía de identificación. */
  public String getPesoGuia() {
    return pesoGuia;
  }

  public void setPesoGuia(String pesoGuia) {
    this.pesoGuia = pesoGuia;
  }


  /**
   * Escribe el fragmento XML del nodo.
   *
   * @param parent Elemento XML en el que se escribe el nodo.
   */
  @Override
  public void writeXml(final Element parent) {
    if (parent == null) {
      throw new RuntimeException("Elemento parent es nulo para GuiasIdentificacionCartaPorte31");
    }
    // All three attributes go through writeRequiredAttr. The names here must match those read in
    // loadFrom so a written node loads back into the same fields.
    final var g = parent.appendElement("cartaporte31:GuiasIdentificacion");
    this.writeRequiredAttr(g, "NumeroGuiaIdentificacion", this.getNumeroGuia());
    this.writeRequiredAttr(g, "DescripGuiaIdentificacion", this.getDescripcion());
    this.writeRequiredAttr(g, "PesoGuiaIdentificacion", this.getPesoGuia());
  }

  /**
   * Fills the fields from the element's own attributes and does not search children. Each read
   * uses readRequiredAttr, the counterpart of the write path.
   */
  public GuiasIdentificacion loadFrom(Element element) {
    this.setNumeroGuia(this.readRequiredAttr(element, "NumeroGuiaIdentificacion"));
    this.setDescripcion(this.readRequiredAttr(element, "DescripGuiaIdentificacion"));
    this.setPesoGuia(this.readRequiredAttr(element, "PesoGuiaIdentificacion"));
    return this;
  }

  /**
   * Receives the GuiasIdentificacion element itself.
   */
  @Override
  public XmlReadable readXml(Element parent) {
    return this.loadFrom(parent);
  }


}
