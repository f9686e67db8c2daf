package com.belnovio.aux.cartaporte31;

import com.belnovio.aux.base.XmlNode;
import com.belnovio.aux.base.XmlReadable;

import org.jsoup.nodes.Element;

/** 3.1 Nodo para incorporar el detalle de la mercancía. */
public class DetalleMercancia extends XmlNode {

  /*
   * Atributos
   */
  String unidadPesoMerc;
  /**
   * Weights and the piece count are kept as strings, written and read as they stand, with no
   * numeric parsing here.
   */
  String pesoBruto;
  String pesoNeto;
  String pesoTara;
  String numPiezas;

  /** Incorpora la clave de la unidad de medida del peso de la mercancía. */
  public String getUnidadPesoMerc() {
    return unidadPesoMerc;
  }


  public void setUnidadPesoMerc(String unidadPesoMerc) {
    this.unidadPesoMerc = unidadPesoMerc;
  }

  /** Incorpora el peso bruto. */
  public String getPesoBruto() {
    return pesoBruto;
  }


  public void setPesoBruto(String pesoBruto) {
    this.pesoBruto = pesoBruto;
  }

  /** Incorpora el peso neto. */
  public String getPesoNeto() {
    return pesoNeto;
  }


  public void setPesoNeto(String pesoNeto) {
    this.pesoNeto = pesoNeto;
  }

  /** Incorpora el peso tara. */
  public String getPesoTara() {
    return pesoTara;
  }


  public void setPesoTara(String pesoTara) {
    this.pesoTara = pesoTara;
  }

  /** Atributo opcional que incorpora el número de piezas. */
  public String getNumPiezas() {
    return numPiezas;
  }


  public void setNumPiezas(String numPiezas) {
    this.numPiezas = numPiezas;
  }


  /**
   * Escribe el fragmento XML del nodo.
   *
   * @param parent Elemento XML en el que se escribe el nodo.
   */
  @Override
  public void writeXml(final Element parent) {
    if (parent == null) {
      throw new RuntimeException("Elemento parent es nulo para DetalleMercanciaCartaPorte31");
    }
    // The unit and the three weights use the required write, and only NumPiezas the optional one.
    // Attributes are written as UnidadPesoMerc, PesoBruto, PesoNeto, PesoTara, NumPiezas.
    final var g = parent.appendElement("cartaporte31:DetalleMercancia");
    this.writeRequiredAttr(g, "UnidadPesoMerc", this.getUnidadPesoMerc());
    this.writeRequiredAttr(g, "PesoBruto", this.getPesoBruto());
    this.writeRequiredAttr(g, "PesoNeto", this.getPesoNeto());
    this.writeRequiredAttr(g, "PesoTara", this.getPesoTara());
    this.writeOptionalAttr(g, "NumPiezas", this.getNumPiezas());
  }

  /**
   * Mirrors writeXml with the same required and optional split per attribute, so a node written by
   * this class loads back into the same fields.
   */
  public DetalleMercancia loadFrom(Element element) {
    this.setUnidadPesoMerc(this.readRequiredAttr(element, "UnidadPesoMerc"));
    this.setPesoBruto(this.readRequiredAttr(element, "PesoBruto"));
    this.setPesoNeto(this.readRequiredAttr(element, "PesoNeto"));
    this.setPesoTara(this.readRequiredAttr(element, "PesoTara"));
    this.setNumPiezas(this.readOptionalAttr(element, "NumPiezas"));
    return this;
  }

  /**
   * Receives the DetalleMercancia element itself.
   */
  @Override
  public XmlReadable readXml(Element parent) {
    return this.loadFrom(parent);
  }


}
